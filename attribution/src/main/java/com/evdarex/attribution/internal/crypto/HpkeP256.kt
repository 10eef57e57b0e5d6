/*
 * Seals a plaintext to a recipient's P-256 public key in one shot. The public seal draws an
 * ephemeral key pair; encapsulate turns it and the recipient key into enc and a shared secret; the
 * key schedule derives a 32-byte AES key and a 12-byte nonce from that secret and info; AES-GCM
 * then encrypts. The overload that takes an explicit key pair runs the same path with a fixed
 * ephemeral key, so its output is reproducible for a given input. The only instance state is the
 * SecureRandom, used solely for ephemeral keys. The recipient's stored encoding, not a re-encoding
 * of its key, goes into the KEM context.
 */
package com.evdarex.attribution.internal.crypto

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * HPKE (`RFC 9180`), the single ciphersuite AppStack uses:
 *
 * - KEM:  `DHKEM(P-256, HKDF-SHA256)` (`0x0010`), base mode.
 * - KDF:  `HKDF-SHA256`               (`0x0001`).
 * - AEAD: `AES-256-GCM`               (`0x0002`).
 *
 * Only single-shot **encryption to a recipient public key** is implemented; there is no decapsulation.
 * ECDH and AES-GCM (concatenated ciphertext||tag output) come from the platform JCA provider, so no
 * third-party library is needed.
 */
internal class HpkeP256(private val secureRandom: SecureRandom = SecureRandom()) : HpkeSealer {

    /**
     * A recipient public key together with the exact wire bytes it was validated from, so the
     * KEM context uses the bytes the server actually published rather than a fresh re-encoding.
     *
     * @property key the JCA public key, reconstructed by the platform provider.
     * @property encoded the validated `65`-byte uncompressed SEC1 encoding, kept for the KEM context.
     */
    class RecipientKey(val key: ECPublicKey, val encoded: ByteArray)

    /**
     * The result of one sealed message.
     *
     * @property encapsulatedKey the `65`-byte uncompressed ephemeral `enc`.
     * @property ciphertextAndTag the AEAD output — ciphertext with the 16-byte GCM tag appended.
     */
    class Sealed(val encapsulatedKey: ByteArray, val ciphertextAndTag: ByteArray)

    /**
     * Seals [plaintext] to [recipient] under `HPKE Base mode`, drawing a fresh ephemeral key pair.
     *
     * @param recipient the recipient public key.
     * @param info the HPKE `info` bytes binding the ciphertext to its use.
     * @param plaintext the bytes to seal.
     */
    override fun seal(recipient: RecipientKey, info: ByteArray, plaintext: ByteArray): Sealed =
        seal(generateEphemeralKeyPair(), recipient, info, plaintext)

    /**
     * Seals [plaintext] using an explicit [ephemeralKeyPair]. This is the deterministic core used by
     * [seal].
     */
    fun seal(
        ephemeralKeyPair: KeyPair,
        recipient: RecipientKey,
        info: ByteArray,
        plaintext: ByteArray,
    ): Sealed {
        /**
         * The key and nonce depend only on the ephemeral key, the recipient and info, so the same
         * ephemeral pair, recipient and info always yield the same key and nonce; every message
         * therefore needs its own ephemeral pair.
         */
        val encapsulation = encapsulate(ephemeralKeyPair, recipient)
        /**
         * The lengths match the AEAD: 32 bytes for an AES-256 key and 12 bytes for the GCM nonce.
         * The base nonce is used unchanged because each context seals only one message.
         */
        val keySchedule = Rfc9180.baseModeKeySchedule(
            hpkeSuiteId = HPKE_SUITE_ID,
            sharedSecret = encapsulation.sharedSecret,
            info = info,
            keyLength = Rfc9180.AES_256_GCM_KEY_LENGTH,
            nonceLength = Rfc9180.AES_GCM_NONCE_LENGTH,
        )
        /**
         * A recipient needs enc, ciphertextAndTag and the same info to open the message.
         * ciphertextAndTag is always the plaintext length plus 16 bytes.
         */
        return Sealed(
            encapsulatedKey = encapsulation.enc,
            ciphertextAndTag = aesGcmSeal(
                key = keySchedule.key,
                nonce = keySchedule.baseNonce,
                plaintext = plaintext,
            ),
        )
    }

    /**
     * DHKEM encapsulation (`RFC 9180 sec. 4.1`): computes the shared secret both sides will derive and the
     * `enc` the recipient needs to derive the same one.
     */
    fun encapsulate(ephemeralKeyPair: KeyPair, recipient: RecipientKey): Encapsulation {
        // The cast assumes the pair is an EC pair, as generateEphemeralKeyPair produces. enc is
        // always 65 bytes because encodePoint pads both coordinates.
        val enc = P256.encodePoint(ephemeralKeyPair.public as ECPublicKey)
        // The ephemeral private key is combined with the recipient key, which must be on the same
        // curve, as the keys built by ParameterEncryptionValidator are.
        val dhKeyMaterial = ecdh(privateKey = ephemeralKeyPair.private, publicKey = recipient.key)

        // kem_context = enc || pkRm  (RFC 9180 sec. 4.1), with pkRm the recipient's published uncompressed key.
        val sharedSecret = Rfc9180.extractAndExpand(
            kemSuiteId = KEM_SUITE_ID,
            dh = dhKeyMaterial,
            kemContext = enc + recipient.encoded,
        )
        return Encapsulation(enc = enc, sharedSecret = sharedSecret)
    }

    /**
     * @property enc the `65`-byte uncompressed ephemeral public key.
     * @property sharedSecret the KEM shared secret.
     */
    class Encapsulation(val enc: ByteArray, val sharedSecret: ByteArray)

    /** Draws an ephemeral P-256 key pair from the platform provider. */
    fun generateEphemeralKeyPair(): KeyPair {
        /**
         * Generation uses the named curve and this instance's SecureRandom, so a caller-supplied
         * random source controls every ephemeral key.
         */
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec(P256.CURVE_NAME), secureRandom)
        return generator.generateKeyPair()
    }

    /**
     * `DH(sk, pk)`: the raw ECDH secret (`RFC 9180 sec. 4.1`), left-padded to exactly `32` bytes.
     */
    private fun ecdh(privateKey: PrivateKey, publicKey: ECPublicKey): ByteArray {
        // Each call creates its own KeyAgreement, so calls share no agreement state.
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(privateKey)
        keyAgreement.doPhase(publicKey, true)
        // Whatever length the provider returns, reading it as an unsigned BigInteger and padding
        // gives exactly 32 bytes; for example, a 31-byte secret gains one leading zero.
        return P256.fixedWidth(BigInteger(1, keyAgreement.generateSecret()), P256.COORDINATE_LENGTH)
    }

    /** `AES-256-GCM` seal: ciphertext with the `16`-byte tag appended, no associated data. */
    private fun aesGcmSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray): ByteArray {
        // Each call creates its own Cipher, so concurrent seals share no cipher state.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length is given in bits, 16 bytes times 8 = 128. Because updateAAD is never
        // called, there is no associated data.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(Rfc9180.AES_GCM_TAG_LENGTH * BITS_PER_BYTE, nonce),
        )
        // doFinal returns the ciphertext followed by the tag in one array.
        return cipher.doFinal(plaintext)
    }

    /**
     * Both suite ids are computed once at class load and shared by every seal. They are mutable
     * arrays, so callers must not change them.
     */
    internal companion object {
        private const val BITS_PER_BYTE = 8

        /** `DHKEM(P-256, HKDF-SHA256)`: `"KEM" || I2OSP(0x0010, 2)`. */
        val KEM_SUITE_ID: ByteArray = Rfc9180.kemSuiteId(Rfc9180.KEM_DHKEM_P256_HKDF_SHA256)

        /** `HPKE(0x0010, HKDF-SHA256, AES-256-GCM)`: `"HPKE" || kem || I2OSP(0x0001, 2) || I2OSP(0x0002, 2)`. */
        val HPKE_SUITE_ID: ByteArray = Rfc9180.hpkeSuiteId(
            kemId = Rfc9180.KEM_DHKEM_P256_HKDF_SHA256,
            kdfId = Rfc9180.KDF_HKDF_SHA256,
            aeadId = Rfc9180.AEAD_AES_256_GCM,
        )
    }
}
