package com.calvotor.common_lib.utils.extensions

import android.content.Intent

/**
 * Null values are skipped, as Bundle.put does.
 */
fun Intent.put(key: String, value: String?) {
    if (value == null) return
    putExtra(key, value)
}

fun Intent.put(key: String, value: Boolean?) {
    if (value == null) return
    putExtra(key, value)
}

/**
 * Null when the extra is absent, as Bundle.boolOrNull reads it.
 */
fun Intent.boolOrNull(key: String): Boolean? = extras.boolOrNull(key)

fun Intent.stringOrNull(key: String): String? = extras.stringOrNull(key)
