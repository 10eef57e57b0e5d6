/*
 * Encodes and decodes URL-safe, unpadded, single-line base64, and rejects input outside that
 * alphabet before the platform decoder sees it.
 */
package com.evdarex.attribution.internal.crypto

import android.util.Base64
import com.evdarex.attribution.internal.core.Logger

/**
 * Base64url codec (RFC 4648 §5): standard base64 with `+` → `-`, `/` → `_`, and no `=` padding.
 *
 * Decoding uses a **strict** alphabet check; malformed input returns null rather than throwing.
 */
object Base64Url {

    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    private val STRICT_ALPHABET = Regex("^[A-Za-z0-9_-]+$")

    /** Encode bytes as base64url without padding. */
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, FLAGS)

    /** Strict base64url decode. Returns null on malformed input (or forbidden alphabet). */
    fun decodeOrNull(value: String): ByteArray? {
        // The regex also rejects an empty string, '=' padding, whitespace, and '+' or '/'.
        if (!STRICT_ALPHABET.matches(value)) return null
        return try {
            // Characters that pass the alphabet check can still form invalid base64, which throws
            // here and becomes null.
            Base64.decode(value, FLAGS)
        } catch (e: IllegalArgumentException) {
            // Malformed base64 — report only the exception class (no input bytes).
            Logger.d("Base64Url", "Rejected malformed base64url input: ${e.javaClass.simpleName}")
            null
        }
    }
}
