/*
 * Reads a library video info object's title and formats reflectively.
 */
package com.obsatec.android.proxy.youtubedl

class VideoInfo(obj: Any?) :
    MapperModel("com.yausername.youtubedl_android.mapper.VideoInfo", obj) {

    val title: String
        get() = getString("getTitle")

    /**
     * Each element becomes a VideoFormat; any failure, a null wrapped object included, gives an
     * empty list.
     */
    val formats: List<VideoFormat>
        get() = runCatching {
            (clazz?.getDeclaredMethod("getFormats")?.invoke(obj) as List<*>).map { VideoFormat(it) }
        }.getOrNull() ?: emptyList()
}
