package com.calvotor.common_lib.utils.extensions

import org.json.JSONObject

/**
 * The value at the path as an Int, as int reads it (0 when missing).
 */
fun JSONObject?.int_(vararg path: Any?): Int = this.int(*path)
