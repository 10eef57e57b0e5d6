/*
 * Sends a custom event with parameter encryption set in the remote config. On the test recipient,
 * it checks that a listed plaintext key stays readable while any other value arrives sealed to the
 * configured key.
 */
package com.evdarex.attribution

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedParametersTest {

    @Test
    fun `with parameter_encryption in the remote config, values arrive sealed to its key`() {
        val recipient = HpkeRecipient()
        val backend = TestBackend().apply {
            // Only SKU is listed as plaintext, and the sku parameter sent below matches it despite
            // the case difference.
            configExtra = ""","parameter_encryption":${recipient.configJson("key-1", """["SKU"]""")}"""
        }
        configureAgainst(backend)

        AppstackAttributionSdk.sendEvent(EventType.CUSTOM, "signup", mapOf("email" to "a@example.com", "sku" to "gold"))
        idleUntil { backend.events("signup").isNotEmpty() }

        val parameters = backend.events("signup").single()["custom_parameters"] as Map<*, *>
        assertEquals("gold", parameters["sku"])
        val token = parameters["email"] as String
        assertTrue(token, token.startsWith("enc:v1:key-1:"))
        assertEquals("a@example.com", recipient.openToken(token))
    }
}
