/*
 * Writes log text into files under filesDir/log_path, each named with a millisecond prefix, and
 * lists or looks those files up by name. It also provides the path for a zip of them in a share
 * folder. The log overloads do nothing unless IS_ENABLED is set, while releaseLog always writes.
 * Every tenth writeFile call triggers a prune down to 500 files.
 */
package com.obsatec.android.utils

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection

object LoggerUtils {

    private val IS_ENABLED = false

    private fun getTime(): Long {
        return System.currentTimeMillis()
    }

    @JvmStatic
    fun releaseLog(context: Context, fileName: String, log: String) {
        writeFile(context, "${getTime()}_$fileName", log)
    }

    @JvmStatic
    fun log(context: Context, fileName: String, log: String) {
        if (!IS_ENABLED) return
        writeFile(context, "${getTime()}_$fileName", log)
    }

    @JvmStatic
    fun log(context: Context, action: String, request: String, httpCode: Int, response: String) {
        if (!IS_ENABLED) return
        // The request file is written first. A negative httpCode means no response file is
        // written.
        writeFile(context, "${getTime()}_request_$action", request)

        if (httpCode >= 0) {
            // A non-200 code wraps the body, so 404 stores "httpCode: [404]" with responseMessage
            // on the next line. A 200 body is stored unchanged.
            val responseText = if (httpCode != HttpURLConnection.HTTP_OK) {
                "httpCode: [$httpCode]\nresponseMessage: [$response]"
            } else {
                response
            }

            writeFile(context, "${getTime()}_response_$action", responseText)
        }
    }

    @JvmStatic
    fun getDirectory(context: Context): File {
        return File(context.filesDir, "log_path")
    }

    private fun getFiles(context: Context): Array<File> {
        return try {
            // listFiles returns null when the directory is missing or unreadable, and that null
            // becomes an empty array.
            getDirectory(context).listFiles() ?: emptyArray()
        } catch (e: Throwable) {
            emptyArray()
        }
    }

    @JvmStatic
    fun getZipFile(context: Context): File {
        val dir = File(context.filesDir, "share")
        // Creates only the share directory. The zip file itself is left to the caller.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "logs.zip")
    }

    @JvmStatic
    fun getLogs(context: Context): List<File> {
        // Swapping the arguments to (b, a) reverses the comparator, and the array is sorted in
        // place before being wrapped as a list.
        return getFiles(context).apply { sortWith { a, b -> Utils.compareString(b.name, a.name) } }.asList()
    }

    @JvmStatic
    fun getLogFileBy(context: Context, name: String?): File? {
        return getFiles(context).find { it.name == name }
    }

    private var writeCount = 0

    private fun writeFile(context: Context, fileName: String, content: String) {
        try {
            val dir = getDirectory(context)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            File(dir, fileName).also {
                FileOutputStream(it).use { stream ->
                    stream.write(content.toByteArray())
                }
            }
        } catch (e: Throwable) {
            Utils.printStackTrace(e)
        }

        // The counter increments even after a failed write, so pruning runs on calls 10, 20, 30
        // and so on.
        if (++writeCount % 10 == 0) {
            clearLogs(context)
        }
    }

    // Keeps only the first 500 logs in descending name order
    private fun clearLogs(context: Context) {
        getFiles(context).let { arrayFiles ->
            if (arrayFiles.size > 500) {
                arrayFiles.sortWith { a, b -> Utils.compareString(b.name, a.name) }
                arrayFiles.let {
                    // Example: with 503 files, indices 500 to 502 are deleted, and each delete
                    // failure is ignored.
                    for (i in 500..arrayFiles.lastIndex) {
                        try {
                            it[i].delete()
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
        }
    }
}
