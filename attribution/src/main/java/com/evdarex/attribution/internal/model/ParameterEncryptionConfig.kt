/*
 * Holds parameter encryption settings read from JSON by a Moshi-generated adapter; every field is
 * nullable and defaults to null, so any subset of keys deserializes without error.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ParameterEncryptionConfig(
    @Json(name = "version") val version: Int? = null,
    @Json(name = "algorithm") val algorithm: String? = null,
    @Json(name = "info") val info: String? = null,
    @Json(name = "key_id") val keyId: String? = null,
    @Json(name = "public_key") val publicKey: String? = null,
    @Json(name = "plaintext_keys") val plaintextKeys: List<String>? = null,
)
