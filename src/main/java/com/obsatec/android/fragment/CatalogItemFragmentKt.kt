/*
 * JSONObject helpers for torrent rows. torrentSize turns a size string at the given path into
 * bytes using decimal units. torrentUrl wraps a hash at the path in a magnet link, or returns null
 * when no string is there.
 */
@file:JvmName("CatalogItemFragmentKt")

package com.obsatec.android.fragment

import com.calvotor.common_lib.utils.extensions.asDouble
import com.calvotor.common_lib.utils.extensions.string
import com.calvotor.common_lib.utils.extensions.stringOrNull
import org.json.JSONObject

fun JSONObject.torrentSize(vararg path: Any?): Long {
    val units = arrayOf(
        "TB" to 1000 * 1000 * 1000 * 1000L,
        "GB" to 1000 * 1000 * 1000L,
        "MB" to 1000 * 1000L,
        "KB" to 1000L,
    )
    return string(*path).let { torrentString ->
        units.firstOrNull {
            torrentString.endsWith(it.first, true)
        }
            ?.run {
                torrentString
                    .substring(0, torrentString.length - this.first.length)
                    .trim()
                    .asDouble.times(this.second).toLong()
            } ?: 0L
    }
}

fun JSONObject.torrentUrl(vararg path: Any?): String? {
    // For example, a value "abc" yields "magnet:?xt=urn:btih:abc".
    return stringOrNull(*path)?.let { "magnet:?xt=urn:btih:$it" }
}
