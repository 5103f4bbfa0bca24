package com.calvotor.common_lib.utils.extensions

import android.content.SharedPreferences

/**
 * Null when the key is absent or holds something other than a string.
 */
fun SharedPreferences.stringOrNull(key: String): String? {
    if (!contains(key)) return null
    return try {
        getString(key, null)
    } catch (e: Throwable) {
        null
    }
}
