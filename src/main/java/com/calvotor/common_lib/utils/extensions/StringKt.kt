package com.calvotor.common_lib.utils.extensions

/**
 * Deliberately not a decoder: the developers' brief keeps SecurityUtils' Base64-hidden names
 * hidden, so nothing here decodes them. It always returns null, and SecurityUtils then reports its
 * digests and cipher unavailable (null), so ByteArray.hash gives "".
 */
@Suppress("UnusedReceiverParameter")
fun String.getFromBase64toString(): String? = null
