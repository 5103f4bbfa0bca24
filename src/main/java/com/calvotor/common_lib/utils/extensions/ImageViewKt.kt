package com.calvotor.common_lib.utils.extensions

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap

fun ImageView.setTintColor(color: Int) {
    imageTintList = ColorStateList.valueOf(color)
}

/**
 * The last URL asked of each view, so that a slower earlier answer never replaces a later one
 * (views are reused by lists). Read and written on the main thread only.
 */
private val imageUrls = WeakHashMap<ImageView, String>()

/**
 * Clears the image, then fetches the URL over HTTP and decodes it off the main thread and sets
 * the bitmap on the main thread, if this URL is still the view's last one. An empty URL or a
 * failed fetch leaves the view empty.
 */
fun ImageView.loadImage(url: String?) {
    setImageDrawable(null)
    if (url.isNullOrEmpty()) {
        imageUrls.remove(this)
        return
    }
    imageUrls[this] = url
    val imageView = this
    GlobalScope.launch(Dispatchers.IO) {
        val bitmap = fetchBitmap(url)
        Handler(Looper.getMainLooper()).post {
            if (bitmap != null && imageUrls[imageView] == url) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}

private fun fetchBitmap(url: String): Bitmap? {
    var connection: HttpURLConnection? = null
    return try {
        connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        if (connection.responseCode !in 200..299) null
        else connection.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (e: Throwable) {
        null
    } finally {
        connection?.disconnect()
    }
}
