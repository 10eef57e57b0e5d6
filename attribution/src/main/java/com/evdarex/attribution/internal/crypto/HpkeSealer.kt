/*
 * Declares single-shot sealing, so callers can depend on it without the concrete HPKE class.
 */
package com.evdarex.attribution.internal.crypto

/**
 * Single-shot HPKE-seal abstraction, implemented by [HpkeP256].
 */
internal interface HpkeSealer {
    fun seal(
        recipient: HpkeP256.RecipientKey,
        info: ByteArray,
        plaintext: ByteArray,
    ): HpkeP256.Sealed
}
