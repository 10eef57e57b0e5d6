/*
 * Builds the byte strings of HPKE Base mode from RFC 9180: big-endian integer encodings, KEM and
 * HPKE suite identifiers, and the labeled HKDF calls built on HkdfSha256. A caller first turns a
 * DH output into a KEM shared secret with extractAndExpand under the KEM suite id, then passes
 * that secret to baseModeKeySchedule under the HPKE suite id to get the AEAD key and base nonce.
 * The object holds no state; every function derives its output only from its arguments and two
 * fixed byte constants.
 */
package com.evdarex.attribution.internal.crypto

import java.io.ByteArrayOutputStream

/**
 * The HPKE primitives of RFC 9180 §4, restricted to what this SDK needs: Base mode with
 * DHKEM(P-256, HKDF-SHA256), HKDF-SHA256 and AES-256-GCM. Every function here follows the
 * pseudocode of the RFC.
 */
internal object Rfc9180 {

    /** RFC 9180 §7.1 KEM identifier. */
    const val KEM_DHKEM_P256_HKDF_SHA256 = 0x0010

    /** RFC 9180 §7.2 KDF identifier. */
    const val KDF_HKDF_SHA256 = 0x0001

    /** RFC 9180 §7.3 AEAD identifier. */
    const val AEAD_AES_256_GCM = 0x0002

    /** RFC 9180 §5.1 mode_base. */
    const val MODE_BASE: Byte = 0x00

    /** AES-256-GCM key length `Nk`, nonce length `Nn`, tag length. */
    const val AES_256_GCM_KEY_LENGTH = 32
    const val AES_GCM_NONCE_LENGTH = 12
    const val AES_GCM_TAG_LENGTH = 16

    /** RFC 9180 §4 `I2OSP(n, w)`: `n` as a big-endian byte string of length `w`. */
    fun i2osp(value: Int, length: Int): ByteArray {
        // A negative Int would otherwise be written in two's complement, so -1 with length 4 would
        // pass as four 0xFF bytes.
        require(value >= 0) { "I2OSP requires a non-negative value" }
        val out = ByteArray(length)
        var remaining = value
        // Bytes are filled from the last index backwards, so i2osp(300, 2) writes 0x2C at index 1
        // and then 0x01 at index 0, giving [0x01, 0x2C].
        for (i in length - 1 downTo 0) {
            out[i] = (remaining and 0xFF).toByte()
            remaining = remaining ushr 8
        }
        // Any bits left after length bytes mean the value is too wide; i2osp(256, 1) leaves
        // remaining = 1 and throws.
        require(remaining == 0) { "value does not fit in $length bytes" }
        return out
    }

    /** RFC 9180 §4.1 `suite_id` for the KEM: `"KEM" || I2OSP(kem_id, 2)`. */
    fun kemSuiteId(kemId: Int): ByteArray = ascii("KEM") + i2osp(kemId, 2)

    /** RFC 9180 §5.1 `suite_id` for the HPKE context: `"HPKE" || kem || kdf || aead`. */
    fun hpkeSuiteId(kemId: Int, kdfId: Int, aeadId: Int): ByteArray =
        ascii("HPKE") + i2osp(kemId, 2) + i2osp(kdfId, 2) + i2osp(aeadId, 2)

    /**
     * RFC 9180 §4 `LabeledExtract(salt, label, ikm)`:
     * `Extract(salt, "HPKE-v1" || suite_id || label || ikm)`.
     */
    fun labeledExtract(suiteId: ByteArray, salt: ByteArray, label: String, ikm: ByteArray): ByteArray {
        // The parts are joined with no separators or length fields, so their order must match the
        // RFC exactly or the derived keys will differ.
        val labeledIkm = concat(HPKE_V1, suiteId, ascii(label), ikm)
        return HkdfSha256.extract(salt, labeledIkm)
    }

    /**
     * RFC 9180 §4 `LabeledExpand(prk, label, info, L)`:
     * `Expand(prk, I2OSP(L, 2) || "HPKE-v1" || suite_id || label || info, L)`.
     */
    fun labeledExpand(
        suiteId: ByteArray,
        prk: ByteArray,
        label: String,
        info: ByteArray,
        length: Int,
    ): ByteArray {
        // The two-byte length prefix limits length to 65535; a larger value makes i2osp throw
        // before HKDF runs.
        val labeledInfo = concat(i2osp(length, 2), HPKE_V1, suiteId, ascii(label), info)
        return HkdfSha256.expand(prk, labeledInfo, length)
    }

    /**
     * RFC 9180 §4.1 `ExtractAndExpand(dh, kem_context)`:
     * `eae_prk = LabeledExtract("", "eae_prk", dh)` then
     * `LabeledExpand(eae_prk, "shared_secret", kem_context, 32)`.
     */
    fun extractAndExpand(kemSuiteId: ByteArray, dh: ByteArray, kemContext: ByteArray): ByteArray {
        // The salt is empty, so only the labeled DH output seeds the pseudorandom key.
        val eaePrk = labeledExtract(kemSuiteId, EMPTY, "eae_prk", dh)
        // The length 32 is fixed here, so the shared secret is always 32 bytes, whatever DH output
        // length is passed in.
        return labeledExpand(kemSuiteId, eaePrk, "shared_secret", kemContext, HkdfSha256.HASH_LENGTH)
    }

    /**
     * RFC 9180 §5.1 Base-mode `KeySchedule`, reduced to the pieces this SDK consumes:
     * the `key_schedule_context`, the secret, the AEAD key and the base nonce.
     */
    fun baseModeKeySchedule(
        hpkeSuiteId: ByteArray,
        sharedSecret: ByteArray,
        info: ByteArray,
        keyLength: Int,
        nonceLength: Int,
    ): KeySchedule {
        // psk and psk_id are the empty octet strings in Base mode.
        val pskIdHash = labeledExtract(hpkeSuiteId, EMPTY, "psk_id_hash", EMPTY)
        val infoHash = labeledExtract(hpkeSuiteId, EMPTY, "info_hash", info)
        // The context is one mode byte followed by two extract outputs, with no length fields
        // between them.
        val keyScheduleContext = concat(byteArrayOf(MODE_BASE), pskIdHash, infoHash)

        // The shared secret acts as the salt and the input keying material is empty, which is the
        // Base-mode case where psk is empty.
        val secret = labeledExtract(hpkeSuiteId, sharedSecret, "secret", EMPTY)
        // Key and nonce both expand the same secret under different labels, so the two values are
        // independent of each other.
        return KeySchedule(
            keyScheduleContext = keyScheduleContext,
            secret = secret,
            key = labeledExpand(hpkeSuiteId, secret, "key", keyScheduleContext, keyLength),
            baseNonce = labeledExpand(hpkeSuiteId, secret, "base_nonce", keyScheduleContext, nonceLength),
        )
    }

    /**
     * Holds the arrays it is given without copying them, so a caller that changes one also changes
     * this schedule.
     */
    class KeySchedule(
        val keyScheduleContext: ByteArray,
        val secret: ByteArray,
        val key: ByteArray,
        val baseNonce: ByteArray,
    )

    private fun ascii(value: String): ByteArray = value.toByteArray(Charsets.US_ASCII)

    private fun concat(vararg parts: ByteArray): ByteArray {
        val total = parts.sumOf { it.size }
        /**
         * The stream is sized in advance to the total length, so writing the parts does not grow
         * its buffer.
         */
        val out = ByteArrayOutputStream(total)
        for (part in parts) out.write(part)
        return out.toByteArray()
    }

    private val EMPTY: ByteArray = ByteArray(0)

    private val HPKE_V1: ByteArray = ascii("HPKE-v1")
}
