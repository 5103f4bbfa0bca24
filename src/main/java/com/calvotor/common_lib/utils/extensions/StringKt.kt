package com.calvotor.common_lib.utils.extensions

/**
 * Not a decoder: SecurityUtils' Base64-hidden names stay hidden, so this always returns null, and
 * SecurityUtils then reports its digests and cipher unavailable (null), so ByteArray.hash gives "".
 */
@Suppress("UnusedReceiverParameter")
fun String.getFromBase64toString(): String? = null
