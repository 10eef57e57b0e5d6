package com.evdarex.attribution.internal.crypto

/**
 * Resolved parameter-encryption config: the [keyId], the HPKE [info], the [recipient] key and the
 * parameter keys that stay in plaintext.
 */
internal class ActiveParameterEncryption(
    val keyId: String,
    val info: ByteArray,
    val recipient: HpkeP256.RecipientKey,
    val plaintextKeys: Set<String>,
)
