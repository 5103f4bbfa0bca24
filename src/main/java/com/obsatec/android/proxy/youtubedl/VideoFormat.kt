/*
 * Exposes a library video format's fields through reflective getters; each read invokes the named
 * getter anew, returning an empty string or zero when unavailable.
 */
package com.obsatec.android.proxy.youtubedl

class VideoFormat(obj: Any?) :
    MapperModel("com.yausername.youtubedl_android.mapper.VideoFormat", obj) {

    val formatId: String
        get() = getString("getFormatId")

    val fileSize: Long
        get() = getLong("getFileSize")

    val height: Int
        get() = getInt("getHeight")

    val formatNote: String
        get() = getString("getFormatNote")

    val acodec: String
        get() = getString("getAcodec")

    val vcodec: String
        get() = getString("getVcodec")
}
