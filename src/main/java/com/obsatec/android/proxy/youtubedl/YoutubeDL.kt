/*
 * Drives the youtubedl-android library entirely through reflection, so a missing library leaves
 * the class and singleton lookups null instead of failing construction. execute wraps the app's
 * callback in a dynamic proxy implementing the library's callback interface and passes the
 * request's wrapped object along; getInfo wraps the library's result in VideoInfo.
 */
package com.obsatec.android.proxy.youtubedl

import android.content.Context
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

class YoutubeDL {
    private val clazz = runCatching {
        Class.forName("com.yausername.youtubedl_android.YoutubeDL")
    }.getOrNull()

    private val obj = runCatching {
        clazz?.getDeclaredMethod("getInstance")?.invoke(null)
    }.getOrNull()

    /**
     * Initialization failures are swallowed silently.
     */
    fun init(context: Context) {
        runCatching {
            clazz
                ?.getDeclaredMethod("init", Context::class.java)
                ?.invoke(obj, context)
        }
    }

    fun execute(request: YoutubeDLRequest, progress: DownloadProgressCallback) {
        runCatching {
            val callbackClass = Class
                .forName("com.yausername.youtubedl_android.DownloadProgressCallback")

            // Forwards the library's progress, ETA and line arguments; exceptions from the app
            // callback are printed and swallowed so they never propagate into the library.
            val callback = Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { proxy, method, args ->
                try {
                    progress.onProgressUpdate(args[0] as Float, args[1] as Long, args[2] as? String)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                Unit
            }
            // Failures here, download errors and a missing library included, reach the caller,
            // unwrapped from reflection.
            clazz
                ?.getDeclaredMethod("execute", request.clazz, callbackClass)
                ?.invoke(obj, request.obj, callback)
        }.onFailure { throw (it as? InvocationTargetException)?.targetException ?: it }
    }

    /**
     * Only an IllegalStateException thrown by the library is rethrown; any other failure, or a
     * missing library, returns an empty VideoInfo.
     */
    fun getInfo(url: String): VideoInfo {
        return try {
            VideoInfo(clazz?.getDeclaredMethod("getInfo", String::class.java)?.invoke(obj, url))
        } catch (e: Throwable) {
            val root = (e as? InvocationTargetException)?.targetException
            if (root is IllegalStateException) throw root
            VideoInfo(null)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): YoutubeDL {
            return YoutubeDL()
        }
    }
}
