/*
 * Replaces advertiser parameter values with HPKE-sealed wire tokens before the values are queued.
 * protect first resolves the config into an active recipient through a one-entry synchronized
 * cache. It then sends each key whose lowercase form is not allowlisted through sealValue.
 * sealValue turns the value into bytes, seals it with the HpkeSealer, checks the shape of the
 * result and builds an `enc:v1:` token. A value that fails is dropped from the result map and
 * counted, and a single warning with the count and a category is logged after the loop.
 */
package com.evdarex.attribution.internal.crypto

import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.model.ParameterEncryptionConfig
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.util.Locale

/**
 * Protects advertiser-provided parameter values before they enter the SDK request queue.
 *
 * Each non-allowlisted value is converted to bytes (strings as raw UTF-8 without added
 * quotes; other values as JSON), encrypted to the validated recipient, and replaced by an
 * opaque `enc:v1:<kid>:<base64url(payload)>` wire token. Allowlisted keys pass through
 * untouched. Values that fail conversion or encryption are omitted (logged by category
 * and parameter *count* only — never by key name, value, encrypted token, or key id).
 *
 * If protection is requested but no valid configuration exists, parameters are left
 * unchanged (the SDK still functions).
 */
internal class SdkParameterProtector internal constructor(
    private val hpke: HpkeSealer = HpkeP256(),
    private val jsonAdapter: JsonAdapter<Any> = defaultJsonAdapter(),
) {

    /** Cached validation so repeated calls with the same config do not re-validate it. */
    private var cachedSource: ParameterEncryptionConfig? = null
    /**
     * A separate hasCached flag is needed because a null config and a null validation result are
     * both valid cached values.
     */
    private var cachedActive: ActiveParameterEncryption? = null
    private var hasCached = false

    /**
     * Encrypt all non-allowlisted values if valid protection configuration exists.
     * Returns `null` for a `null` input map; an empty map is returned unchanged.
     */
    fun protect(
        parameters: Map<String, Any>?,
        config: ParameterEncryptionConfig?,
    ): Map<String, Any>? {
        if (parameters == null) return null
        if (parameters.isEmpty()) return parameters

        // A null resolve result means no valid configuration, so the caller gets back the same map
        // instance, not a copy.
        val active = resolve(config) ?: run {
            // No usable key: leave values unchanged; nothing is logged.
            return parameters
        }

        // LinkedHashMap keeps the input key order in the output.
        val protectedMap = LinkedHashMap<String, Any>(parameters.size)
        var omitted = 0
        var lastFailure: String? = null
        for ((key, value) in parameters) {
            // Matching uses the Locale.ROOT lowercase form of the key, so it is case-insensitive
            // only for allowlist entries stored in lowercase.
            if (key.lowercase(Locale.ROOT) in active.plaintextKeys) {
                protectedMap[key] = value
                continue
            }
            // A failed key is left out of protectedMap entirely; it is not kept as plaintext.
            when (val outcome = sealValue(value, active)) {
                is SealOutcome.Token -> protectedMap[key] = outcome.value
                is SealOutcome.Failure -> {
                    omitted++
                    lastFailure = outcome.category
                }
            }
        }

        if (omitted > 0) {
            // Count and category only.
            Logger.w(TAG, "Omitted $omitted protected parameter(s): $lastFailure")
        }
        return protectedMap
    }

    private sealed class SealOutcome {
        class Token(val value: String) : SealOutcome()
        class Failure(val category: String) : SealOutcome()
    }

    /**
     * Conversion and sealing are caught separately so the logged category tells which stage
     * failed.
     */
    private fun sealValue(value: Any, active: ActiveParameterEncryption): SealOutcome {
        val plaintext = try {
            plaintextBytes(value)
        } catch (t: Throwable) {
            return SealOutcome.Failure("value conversion failed (${t.javaClass.simpleName})")
        }
        return try {
            val sealed = hpke.seal(active.recipient, active.info, plaintext)
            // Uncompressed P-256 point: 0x04 prefix followed by X and Y.
            check(sealed.encapsulatedKey.size == P256.UNCOMPRESSED_LENGTH) {
                "bad encapsulated key length"
            }
            // A failed check throws IllegalStateException, which the catch below turns into a
            // Failure.
            check(sealed.encapsulatedKey[0] == P256.UNCOMPRESSED_TAG) { "bad encapsulated key prefix" }
            check(sealed.ciphertextAndTag.size >= Rfc9180.AES_GCM_TAG_LENGTH) { "bad sealed length" }
            // For a 5-byte plaintext the payload is 65 key bytes plus 5 ciphertext bytes plus 16
            // tag bytes, which is 86 bytes before Base64Url encoding.
            val token = ENVELOPE_PREFIX + active.keyId + ":" +
                Base64Url.encode(sealed.encapsulatedKey + sealed.ciphertextAndTag)
            SealOutcome.Token(token)
        } catch (t: Throwable) {
            // Never include the value, ciphertext, key id, or token in the category.
            SealOutcome.Failure("encryption failed (${t.javaClass.simpleName})")
        }
    }

    private fun plaintextBytes(value: Any): ByteArray {
        // Strings are used as is, so "abc" seals three bytes; a list such as ["a"] is first
        // serialized by Moshi to JSON text.
        val text = if (value is String) value else jsonAdapter.toJson(value)
        return text.toByteArray(Charsets.UTF_8)
    }

    /**
     * The lock makes the check and the update of the three cache fields one atomic step across
     * threads.
     */
    @Synchronized
    private fun resolve(config: ParameterEncryptionConfig?): ActiveParameterEncryption? {
        // Comparison uses equals, so a different config instance that compares equal still hits
        // the cache without validating again.
        if (hasCached && cachedSource == config) return cachedActive
        cachedSource = config
        cachedActive = ParameterEncryptionValidator.validate(config)
        hasCached = true
        return cachedActive
    }

    companion object {
        private const val TAG = "SdkParameterProtector"
        private const val ENVELOPE_PREFIX = "enc:v1:"

        private fun defaultJsonAdapter(): JsonAdapter<Any> =
            Moshi.Builder().build().adapter(Any::class.java)
    }
}
