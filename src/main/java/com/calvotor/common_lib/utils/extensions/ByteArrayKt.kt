/*
 * Encodes byte arrays as lowercase hex or single-line Base64, and hashes them to hex with a
 * SecurityUtils digest type, giving an empty string when the digest gives null.
 */
package com.calvotor.common_lib.utils.extensions

import android.util.Base64
import com.calvotor.common_lib.utils.SecurityUtils

val ByteArray.hex get() = joinToString(separator = "") { it.hex }
val ByteArray.base64 get() = Base64.encodeToString(this, Base64.NO_WRAP)

fun ByteArray.base64(flags: Int) = Base64.encodeToString(this, flags)
fun ByteArray.hash(type: SecurityUtils.DigestType) = type.hash(this)?.hex ?: ""
