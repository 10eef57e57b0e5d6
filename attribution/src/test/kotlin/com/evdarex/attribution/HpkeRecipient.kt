/*
 * Plays the receiving side of parameter encryption in tests, holding a fresh P-256 key pair. It
 * describes that key in the parameter_encryption JSON the SDK reads. It opens sealed bytes or enc
 * tokens by redoing the key agreement and key schedule with the SDK's own Rfc9180 helpers and
 * suite ids.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.crypto.Base64Url
import com.evdarex.attribution.internal.crypto.HpkeP256
import com.evdarex.attribution.internal.crypto.P256
import com.evdarex.attribution.internal.crypto.Rfc9180
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The backend's side of the parameter encryption: a P-256 key pair that opens what the SDK seals. */
internal class HpkeRecipient {
    val keyPair: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val publicKeyEncoded: ByteArray = P256.encodePoint(keyPair.public as ECPublicKey)

    /**
     * plaintextKeys is inserted as raw JSON, so callers pass array text such as ["SKU"].
     */
    fun configJson(keyId: String, plaintextKeys: String) =
        """{"version":1,"algorithm":"DHKEM_P256_HKDF_SHA256/HKDF_SHA256/AES_256_GCM",""" +
            """"info":"appstack-sdk-parameter:v1","key_id":"$keyId",""" +
            """"public_key":"${Base64Url.encode(publicKeyEncoded)}","plaintext_keys":$plaintextKeys}"""

    /** Opens enc || ciphertext || tag as RFC 9180's base mode receiver does. */
    fun open(info: ByteArray, sealed: ByteArray): String {
        // The first UNCOMPRESSED_LENGTH bytes are the sender's ephemeral public point, and the
        // rest is ciphertext plus tag.
        val enc = sealed.copyOfRange(0, P256.UNCOMPRESSED_LENGTH)
        val ephemeral = P256.toPublicKey(P256.decodePoint(enc)!!)
        val dh = KeyAgreement.getInstance("ECDH").run {
            init(keyPair.private)
            doPhase(ephemeral, true)
            P256.fixedWidth(BigInteger(1, generateSecret()), 32)
        }
        // The KEM context is the ephemeral point followed by the recipient's own encoded point.
        val sharedSecret = Rfc9180.extractAndExpand(HpkeP256.KEM_SUITE_ID, dh, enc + publicKeyEncoded)
        val schedule = Rfc9180.baseModeKeySchedule(HpkeP256.HPKE_SUITE_ID, sharedSecret, info, 32, 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The schedule was asked for 32 and 12 bytes, the AES-256 key and GCM nonce sizes. The tag
        // is 128 bits, and doFinal throws if it does not verify.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(schedule.key, "AES"), GCMParameterSpec(128, schedule.baseNonce))
        return String(cipher.doFinal(sealed.copyOfRange(P256.UNCOMPRESSED_LENGTH, sealed.size)), Charsets.UTF_8)
    }

    /** Opens an `enc:v1:<kid>:<payload>` token. */
    fun openToken(token: String): String =
        open("appstack-sdk-parameter:v1".toByteArray(), Base64Url.decodeOrNull(token.substringAfterLast(':'))!!)
}
