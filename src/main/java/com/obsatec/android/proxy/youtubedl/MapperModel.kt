package com.obsatec.android.proxy.youtubedl

/**
 * Reflective wrapper around a youtubedl-android mapper object. Getters fall back to
 * empty or zero values when the class or method is unavailable.
 */
open class MapperModel(className: String, internal val obj: Any?) {
    /**
     * Null when the class is absent, so every getter then returns its default.
     */
    internal val clazz = runCatching { Class.forName(className) }.getOrNull()

    internal fun getString(name: String): String = runCatching {
        clazz?.getDeclaredMethod(name)?.invoke(obj) as? String
    }.getOrNull() ?: ""

    /**
     * A null or non-Long result, such as an Integer, also reads as 0L.
     */
    internal fun getLong(name: String): Long = runCatching {
        clazz?.getDeclaredMethod(name)?.invoke(obj) as? Long
    }.getOrNull() ?: 0L

    internal fun getInt(name: String): Int = runCatching {
        clazz?.getDeclaredMethod(name)?.invoke(obj) as? Int
    }.getOrNull() ?: 0
}
