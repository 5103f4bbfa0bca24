/*
 * Wraps JCA lookups for message digests and one cipher. The algorithm names are stored
 * Base64-encoded and decoded with getFromBase64toString, and any lookup or decoding failure gives
 * null instead of throwing.
 */
package com.calvotor.common_lib.utils

import com.calvotor.common_lib.utils.extensions.getFromBase64toString
import java.security.MessageDigest
import javax.crypto.Cipher

object SecurityUtils {

    enum class DigestType {
        MD5,
        SHA,
        SHA1,
        SHA256;

        fun getDigest(): MessageDigest? = kotlin.runCatching {
            val name = when (this) {
                MD5 -> "TUQ1"
                SHA -> "U0hB"
                SHA1 -> "U0hBLTE="
                SHA256 -> "U0hBLTI1Ng=="
            }
            MessageDigest.getInstance(name.getFromBase64toString() ?: "")
        }.getOrNull()

        /**
         * Fetches a new MessageDigest on each call, so no digest state is shared between calls.
         * Returns null if the digest is unavailable or hashing fails.
         */
        fun hash(data: ByteArray): ByteArray? = kotlin.runCatching {
            getDigest()?.let {
                it.update(data)
                it.digest()
            }
        }.getOrNull()
    }

    enum class CipherType {
        RSA_ECB_PKCS1_PADDING;

        /**
         * The returned Cipher is not initialized, so callers must call init before using it.
         */
        fun getChipher(): Cipher? = kotlin.runCatching {
            when (this) {
                RSA_ECB_PKCS1_PADDING -> Cipher.getInstance("UlNBL0VDQi9QS0NTMVBhZGRpbmc=".getFromBase64toString() ?: "")
            }
        }.getOrNull()
    }
}
