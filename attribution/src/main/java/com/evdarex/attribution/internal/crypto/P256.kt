/*
 * Converts P-256 public keys between their 65-byte uncompressed form and JCA objects, and
 * validates incoming bytes. decodePoint checks length, tag and curve membership through isOnCurve.
 * toPublicKey then wraps an accepted point with the curve parameters defined here. encodePoint
 * goes the other way, using fixedWidth to give each coordinate exactly 32 bytes; fixedWidth also
 * pads the ECDH output in HpkeP256. The object holds only curve constants.
 */
package com.evdarex.attribution.internal.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve

/**
 * Encoding, validation, and reconstruction of NIST `P-256` (`secp256r1`) public keys — the KEM curve of
 * AppStack's HPKE ciphersuite, `DHKEM(P-256, HKDF-SHA256)` (`RFC 9180`, codepoint `0x0010`).
 *
 * Decoding checks length, tag byte, coordinate range and the curve equation. `P-256` has cofactor 1, so
 * the on-curve check is sufficient for subgroup membership.
 */
internal object P256 {
    /** An uncompressed SEC1 `P-256` public key: `0x04 || X[32] || Y[32]`. */
    const val UNCOMPRESSED_LENGTH = 1 + 32 + 32

    /** Length of one affine coordinate on `P-256`, in bytes. */
    const val COORDINATE_LENGTH = 32

    /** SEC1 uncompressed point-format tag. */
    const val UNCOMPRESSED_TAG: Byte = 0x04

    /** JCA standard name for the curve. */
    const val CURVE_NAME = "secp256r1"

    // Standard secp256r1 domain parameters.
    private val P = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
    /**
     * These constants feed both isOnCurve and CURVE, so the manual check and the provider key use
     * the same curve.
     */
    private val A = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16)
    private val B = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
    private val GX = BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16)
    private val GY = BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)
    private val N = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)

    /** The standard `secp256r1` domain parameters. */
    val CURVE = ECParameterSpec(
        EllipticCurve(ECFieldFp(P), A, B),
        ECPoint(GX, GY),
        N,
        1, // cofactor
    )

    /**
     * Whether `(x, y)` are in range `[0, p)` and satisfy the curve equation `y^2 = x^3 - 3x + b (mod p)`.
     */
    fun isOnCurve(x: BigInteger, y: BigInteger): Boolean {
        // Range is checked first, so an out-of-range coordinate that equals a valid one mod p is
        // rejected rather than reduced. decodePoint never passes negatives, but other callers
        // could.
        if (x.signum() < 0 || x >= P || y.signum() < 0 || y >= P) return false
        // Both sides are reduced mod p, so the equality compares field elements rather than raw
        // integers.
        val lhs = y.multiply(y).mod(P)
        val rhs = x.multiply(x).multiply(x).add(A.multiply(x)).add(B).mod(P)
        return lhs == rhs
    }

    /**
     * Decodes and validates an uncompressed `P-256` public key.
     *
     * Returns `null` when [encoded] is not the exact [UNCOMPRESSED_LENGTH] bytes, does not start with
     * [UNCOMPRESSED_TAG], or fails the curve equation.
     *
     * @param encoded the candidate `65`-byte `0x04`-prefixed key.
     */
    fun decodePoint(encoded: ByteArray): ECPoint? {
        // Length is checked before any indexing, so empty or short input returns null instead of
        // throwing.
        if (encoded.size != UNCOMPRESSED_LENGTH) return null
        if (encoded[0] != UNCOMPRESSED_TAG) return null
        // Bytes 1 to 32 are x and bytes 33 to 64 are y. Each is read as an unsigned big-endian
        // integer, so a high first byte never makes a coordinate negative.
        val x = BigInteger(1, encoded.copyOfRange(1, 1 + COORDINATE_LENGTH))
        val y = BigInteger(1, encoded.copyOfRange(1 + COORDINATE_LENGTH, UNCOMPRESSED_LENGTH))
        if (!isOnCurve(x, y)) return null
        return ECPoint(x, y)
    }

    /** Rebuilds a JCA public key from a point [decodePoint] has already accepted. */
    fun toPublicKey(point: ECPoint): ECPublicKey {
        // generatePublic can still throw for a point the provider refuses;
        // ParameterEncryptionValidator catches that.
        val spec = ECPublicKeySpec(point, CURVE)
        return KeyFactory.getInstance("EC").generatePublic(spec) as ECPublicKey
    }

    /**
     * Encodes a JCA `P-256` public key to its uncompressed form, **preserving `x` and `y` exactly**.
     *
     * @param key the on-curve public key.
     * @return the `65`-byte `0x04`-prefixed encoding.
     */
    fun encodePoint(key: ECPublicKey): ByteArray {
        // The layout is the tag at index 0, x at 1 to 32 and y at 33 to 64. Coordinates of a valid
        // P-256 key are below p, so fixedWidth never overflows here.
        val out = ByteArray(UNCOMPRESSED_LENGTH)
        out[0] = UNCOMPRESSED_TAG
        fixedWidth(key.w.affineX, COORDINATE_LENGTH).copyInto(out, destinationOffset = 1)
        fixedWidth(key.w.affineY, COORDINATE_LENGTH).copyInto(out, destinationOffset = 1 + COORDINATE_LENGTH)
        return out
    }

    /**
     * Left-pads non-negative [value] to exactly [length] bytes, big-endian. Used for affine coordinates and
     * the ECDH shared secret.
     */
    fun fixedWidth(value: BigInteger, length: Int): ByteArray {
        // Negative values are refused because their two's-complement bytes, once zero-padded,
        // would represent a different number.
        require(value.signum() >= 0) { "value must be non-negative" }
        val raw = value.toByteArray() // big-endian with a possible leading sign byte
        // With length 32: a value whose top byte is 0x80 or more gives 33 raw bytes starting with
        // zero, trimmed to 32. A value below 2^248 gives 31 or fewer bytes, padded with leading
        // zeros. Zero gives one byte and becomes 32 zero bytes. Anything needing 33 real bytes
        // throws.
        return when {
            raw.size == length -> raw
            // Strip BigInteger's sign byte only when it is genuinely a zero; otherwise the value merely
            // happened to set the high bit and really is [length] bytes long.
            raw.size == length + 1 && raw[0] == 0.toByte() -> raw.copyOfRange(1, raw.size)
            raw.size < length -> ByteArray(length).also {
                raw.copyInto(it, destinationOffset = length - raw.size)
            }
            else -> throw IllegalArgumentException("value does not fit in $length bytes")
        }
    }
}
