/*
 * Checks a server-sent parameter-encryption config field by field. Only when every check passes
 * does it build an ActiveParameterEncryption holding the key id, info bytes, HPKE recipient key
 * and plaintext key set. Checks run in a fixed order and stop at the first failure, which goes
 * through reject to log one warning and return null. The public key passes through Base64Url
 * decoding, P256.decodePoint, then P256.toPublicKey, and the decoded bytes are kept beside the key
 * for HpkeP256.
 */
package com.evdarex.attribution.internal.crypto

import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.model.ParameterEncryptionConfig
import java.util.Locale

/**
 * Validates a server-minted `parameterEncryption` key block and, when it passes every guard, returns the
 * active encryption context.
 *
 * Version, algorithm, `info`, key id, and the public key's encoding, length and curve membership are guarded,
 * with fail-open behaviour throughout: any irregularity logs one line and returns `null` rather than throwing
 * on the configuration path.
 */
internal object ParameterEncryptionValidator {
    const val SUPPORTED_VERSION = 1
    const val SUPPORTED_ALGORITHM = "DHKEM_P256_HKDF_SHA256/HKDF_SHA256/AES_256_GCM"
    const val SUPPORTED_INFO = "appstack-sdk-parameter:v1"

    /** Bounded opaque key id: 1 to 64 characters from `[A-Za-z0-9._-]`. */
    private val KEY_ID_PATTERN = Regex("^[A-Za-z0-9._-]{1,64}$")

    /**
     * Returns null both when no config was sent and when a check fails, so null alone does not
     * tell the two apart; only failures log.
     */
    fun validate(config: ParameterEncryptionConfig?): ActiveParameterEncryption? {
        if (config == null) return null // not an error
        // Version, algorithm and info must match exactly. The info string is later handed to HPKE
        // as its UTF-8 bytes.
        if (config.version != SUPPORTED_VERSION)
            return reject("unsupported version")
        if (config.algorithm != SUPPORTED_ALGORITHM)
            return reject("unsupported algorithm")
        if (config.info != SUPPORTED_INFO)
            return reject("unsupported info string")
        val keyId = config.keyId
        // The anchored pattern with its length bound rejects an empty id, one over 64 characters,
        // or one containing spaces or slashes; for example, "key/1" fails.
        if (keyId == null || !KEY_ID_PATTERN.matches(keyId))
            return reject("malformed key id")
        val encodingString = config.publicKey
            ?: return reject("missing public key")
        val encoding = Base64Url.decodeOrNull(encodingString)
            ?: return reject("malformed public key encoding")
        // This separate length check gives its own warning before decodePoint checks the tag and
        // the curve.
        if (encoding.size != P256.UNCOMPRESSED_LENGTH)
            return reject("unexpected public key length")

        val point = P256.decodePoint(encoding)
            ?: return reject("public key is not an uncompressed P-256 point")

        // Keep the captured `encoding` for the HPKE KEM context rather than a re-encoding, so the server's
        // byte representation is what gets hashed.
        val recipientKey = try {
            // Any Throwable from the provider becomes a rejection, so this path never throws; only
            // the exception's class name is logged.
            HpkeP256.RecipientKey(P256.toPublicKey(point), encoding)
        } catch (failure: Throwable) {
            return reject("public key rejected by platform provider: ${failure.javaClass.simpleName}")
        }

        // For plaintextKeys, null entries are dropped, keys are lowercased with Locale.ROOT so the
        // result does not depend on the device locale, and duplicates collapse while first-seen
        // order is kept. For example, ["Foo", null, "foo"] becomes {"foo"}, and a missing list
        // becomes an empty set.
        return ActiveParameterEncryption(
            keyId = keyId,
            info = SUPPORTED_INFO.toByteArray(Charsets.UTF_8),
            recipient = recipientKey,
            plaintextKeys = config.plaintextKeys?.filterNotNull()
                ?.mapTo(LinkedHashSet()) { it.lowercase(Locale.ROOT) }
                ?: emptySet(),
        )
    }

    /**
     * Always returns null, so each guard can exit with a single return reject(...).
     */
    private fun reject(reason: String): ActiveParameterEncryption? {
        Logger.w(TAG, "Parameter encryption inactive: $reason")
        return null
    }

    private const val TAG = "ParameterEncryption"
}
