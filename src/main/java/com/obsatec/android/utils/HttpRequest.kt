package com.obsatec.android.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL

/**
 * The common part of GetRequest and PostRequest: the address is the URL with the added path
 * segments and query parameters; post() sends the request off the main thread and hands the body
 * of a 2xx answer, or null on any failure, to the listener on the main thread.
 */
abstract class HttpRequest<T : HttpRequest<T>>(context: Context?, private val httpMethod: String) {

    private val context: Context? = context?.applicationContext
    private var url: String? = null
    private val paths = ArrayList<String>()
    private val params = ArrayList<Pair<String, String>>()
    private var listener: ((String?) -> Unit)? = null

    /** The request body; only PostRequest sets it. */
    protected var body: String? = null

    @Suppress("UNCHECKED_CAST")
    protected val self: T
        get() = this as T

    fun setUrl(url: String?): T {
        this.url = url
        return self
    }

    /** Path segments added after the URL, each encoded, in the order given. */
    fun addPath(vararg path: String): T {
        paths.addAll(path)
        return self
    }

    fun addParam(key: String, value: String): T {
        params.add(key to value)
        return self
    }

    fun setRequestListener(listener: (body: String?) -> Unit): T {
        this.listener = listener
        return self
    }

    /** The address that post() asks. */
    private fun getFullUrl(): String {
        val builder = Uri.parse(url ?: "").buildUpon()
        paths.forEach { builder.appendPath(it) }
        params.forEach { builder.appendQueryParameter(it.first, it.second) }
        return builder.build().toString()
    }

    fun post() {
        val fullUrl = getFullUrl()
        val body = body
        val listener = listener
        GlobalScope.launch(Dispatchers.IO) {
            val response = send(fullUrl, body)
            Handler(Looper.getMainLooper()).post { listener?.invoke(response) }
        }
    }

    private fun send(fullUrl: String, body: String?): String? {
        var connection: HttpURLConnection? = null
        var code = -1
        var response: String? = null
        var error = ""
        try {
            connection = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = httpMethod
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            code = connection.responseCode
            if (code in 200..299) {
                response = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            } else {
                error = connection.responseMessage ?: ""
            }
        } catch (e: Throwable) {
            Utils.printStackTrace(e)
            error = e.toString()
        } finally {
            connection?.disconnect()
        }
        context?.let {
            LoggerUtils.log(it, httpMethod.lowercase(), "$httpMethod $fullUrl\n${body ?: ""}", code, response ?: error)
        }
        return response
    }
}
