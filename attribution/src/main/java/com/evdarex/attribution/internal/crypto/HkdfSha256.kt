/*
 * Derives key material with HMAC-SHA-256 in two steps. extract() condenses a salt and input keying
 * material into a 32-byte key, and expand() stretches that key into the requested number of bytes
 * bound to an info label.
 */
package com.evdarex.attribution.internal.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 * HKDF-SHA-256 (RFC 5869), salted + info-bound.
 */
object HkdfSha256 {

    /** HMAC-SHA-256 output length in bytes (the hash length too). */
    const val HASH_LENGTH: Int = 32

    private const val ALGORITHM = "HmacSHA256"

    /** Maximum expand output per RFC 5869 §2.3 (255 × HashLen). */
    private const val MAX_EXPAND_BLOCKS = 255

    /** HKDF-Extract: `PRK = HMAC(salt, IKM)`. An empty salt is replaced by HashLen zero bytes. */
    fun extract(salt: ByteArray, ikm: ByteArray): ByteArray {
        val key = if (salt.isEmpty()) ByteArray(HASH_LENGTH) else salt
        return mac(key).doFinal(ikm)
    }

    /** HKDF-Expand: derive [length] bytes from the [prk] under the binding [info]. */
    fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The upper bound is 255 × 32 = 8160 bytes because the block counter goes out as one byte,
        // and a length of 0 skips the loop and returns an empty array.
        require(length in 0..(MAX_EXPAND_BLOCKS * HASH_LENGTH)) { "invalid HKDF output length" }
        val hmac = mac(prk)
        val okm = ByteArray(length)
        var offset = 0
        var t = ByteArray(0)
        var counter = 1
        while (offset < length) {
            hmac.reset()
            // Each block is HMAC(PRK, previous block | info | counter), with an empty first
            // previous block, so a length of 40 takes 32 bytes from block 1 and 8 from block 2.
            hmac.update(t)
            hmac.update(info)
            hmac.update(counter.toByte())
            t = hmac.doFinal()
            val take = min(t.size, length - offset)
            System.arraycopy(t, 0, okm, offset, take)
            offset += take
            counter++
        }
        return okm
    }

    private fun mac(key: ByteArray): Mac {
        val m = Mac.getInstance(ALGORITHM)
        m.init(SecretKeySpec(key, ALGORITHM))
        return m
    }
}
