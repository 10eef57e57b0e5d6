/*
 * Tests the crypto helpers behind parameter encryption: HKDF-SHA256 against fixed vectors, an HPKE
 * seal opened by the test-side HpkeRecipient, and the parameter_encryption config validator. It
 * also tests the strict base64url and P-256 point codecs. Recipient key pairs are generated fresh
 * in each test, so only round trips and rejections are checked for them.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.crypto.Base64Url
import com.evdarex.attribution.internal.crypto.HkdfSha256
import com.evdarex.attribution.internal.crypto.HpkeP256
import com.evdarex.attribution.internal.crypto.P256
import com.evdarex.attribution.internal.crypto.ParameterEncryptionValidator
import com.evdarex.attribution.internal.model.ParameterEncryptionConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {

    private fun hex(value: String) = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun `HKDF-SHA256 matches RFC 5869 test case 1`() {
        // The salt is the 13 bytes 00 to 0c and the input keying material is 22 bytes of 0x0b.
        // Extract gives a 32-byte key, and expand with a 10-byte info stretches it to 42 bytes.
        val prk = HkdfSha256.extract(hex("000102030405060708090a0b0c"), ByteArray(22) { 0x0b })
        assertArrayEquals(hex("077709362c2e32df0ddc3f0dc47bba6390b6c73bb50f9c3122ec844ad7c2b3e5"), prk)
        assertArrayEquals(
            hex("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865"),
            HkdfSha256.expand(prk, hex("f0f1f2f3f4f5f6f7f8f9"), 42),
        )
    }

    @Test
    fun `an HPKE seal opens with the recipient's private key`() {
        val recipient = HpkeRecipient()
        val key = HpkeP256.RecipientKey(P256.toPublicKey(P256.decodePoint(recipient.publicKeyEncoded)!!), recipient.publicKeyEncoded)
        val sealed = HpkeP256().seal(key, "info".toByteArray(), "secret value".toByteArray())
        // open expects the encapsulated key followed by ciphertext and tag, so the two sealed
        // parts are joined in that order.
        assertEquals("secret value", recipient.open("info".toByteArray(), sealed.encapsulatedKey + sealed.ciphertextAndTag))
    }

    @Test
    fun `the validator accepts only the supported suite with a well-formed key`() {
        val publicKey = Base64Url.encode(HpkeRecipient().publicKeyEncoded)
        val valid = ParameterEncryptionConfig(
            1, ParameterEncryptionValidator.SUPPORTED_ALGORITHM, ParameterEncryptionValidator.SUPPORTED_INFO,
            "key-1", publicKey, listOf("SKU", "sku", "Currency"),
        )
        // SKU and sku collapse into one entry and Currency becomes currency, so plaintext keys are
        // expected lower-cased and deduplicated.
        assertEquals(setOf("sku", "currency"), ParameterEncryptionValidator.validate(valid)!!.plaintextKeys)

        // These 65 bytes have the uncompressed 0x04 lead byte but are not a point on the curve.
        val offCurve = ByteArray(65).also { it[0] = 4; it[64] = 1 }
        listOf(
            valid.copy(version = 2),
            valid.copy(algorithm = "DHKEM_X25519"),
            valid.copy(info = "other"),
            valid.copy(keyId = "bad key"),
            valid.copy(publicKey = null),
            valid.copy(publicKey = "$publicKey="),
            valid.copy(publicKey = Base64Url.encode(ByteArray(33) { 2 })),
            valid.copy(publicKey = Base64Url.encode(offCurve)),
        ).forEach { assertNull(it.toString(), ParameterEncryptionValidator.validate(it)) }
    }

    @Test
    fun `base64url decoding is strict and P-256 points must be uncompressed and on the curve`() {
        // -_8 carries 18 bits, 111110 111111 111100, whose first 16 are 0xFB 0xFF, that is -5 and
        // -1. The rejected inputs are: empty, the + and / alphabet, padding, a space, and one
        // character too short for a byte.
        assertArrayEquals(byteArrayOf(-5, -1), Base64Url.decodeOrNull("-_8"))
        listOf("", "+/8", "-_8=", "a b", "A").forEach { assertNull(it, Base64Url.decodeOrNull(it)) }

        val encoded = HpkeRecipient().publicKeyEncoded
        assertArrayEquals(encoded, P256.encodePoint(P256.toPublicKey(P256.decodePoint(encoded)!!)))
        // A lead byte of 2 is refused, a y coordinate changed by one falls off the curve, and 64
        // bytes are one too few.
        assertNull(P256.decodePoint(encoded.copyOf().also { it[0] = 2 }))
        assertNull(P256.decodePoint(encoded.copyOf().also { it[64] = (it[64] + 1).toByte() }))
        assertNull(P256.decodePoint(encoded.copyOf(64)))
    }
}
