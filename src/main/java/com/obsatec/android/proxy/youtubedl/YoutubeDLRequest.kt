/*
 * Builds a library request object for a URL reflectively and forwards options to it; every
 * addOption failure, including a missing library, is ignored.
 */
package com.obsatec.android.proxy.youtubedl

class YoutubeDLRequest(url: String) {

    internal val clazz = runCatching {
        Class.forName("com.yausername.youtubedl_android.YoutubeDLRequest")
    }.getOrNull()

    internal val obj = runCatching {
        clazz?.getDeclaredConstructor(String::class.java)?.newInstance(url)
    }.getOrNull()

    fun addOption(option: String, argument: String) {
        runCatching {
            clazz?.getDeclaredMethod("addOption", String::class.java, String::class.java)
                ?.invoke(obj, option, argument)
        }
    }

    /**
     * getDeclaredMethod finds this overload only if the library declares one with exactly a String
     * and a Number parameter.
     */
    fun addOption(option: String, argument: Number) {
        runCatching {
            clazz?.getDeclaredMethod("addOption", String::class.java, Number::class.java)
                  ?.invoke(obj, option, argument)
        }
    }

    fun addOption(option: String) {
        runCatching {
            clazz?.getDeclaredMethod("addOption", String::class.java)
                ?.invoke(obj, option)
        }
    }
}
