/*
 * Checks, against a recording backend, how custom events carry parameters and the customer user
 * id. An event sent before configure still arrives afterwards, with the id set then, trimmed. A
 * revenue parameter is mirrored into transaction_details. A blank id leaves later events without
 * customer_user_id.
 */
package com.evdarex.attribution

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendEventTest {

    @Test
    fun `custom events carry their parameters, revenue and the customer user id`() {
        val backend = TestBackend()
        // The padded id is expected back trimmed, as "early-user", on the event queued before
        // configure.
        AppstackAttributionSdk.setCustomerUserId("  early-user  ")
        AppstackAttributionSdk.sendEvent(EventType.CUSTOM, "before_configure", mapOf("step" to "1"))
        configureAgainst(backend)

        val early = backend.events("before_configure").single()
        assertEquals(mapOf("step" to "1"), early["custom_parameters"])
        assertEquals("early-user", early["customer_user_id"])

        AppstackAttributionSdk.setCustomerUserId("user-42")
        AppstackAttributionSdk.sendEvent(EventType.CUSTOM, "purchase", mapOf("revenue" to 4.5, "sku" to "gold"))
        // Events go out asynchronously, so the test runs the main looper until the backend has
        // recorded this one.
        idleUntil { backend.events("purchase").isNotEmpty() }
        val purchase = backend.events("purchase").single()
        assertEquals("CUSTOM", purchase["event_type"])
        assertEquals("MANUAL", purchase["trigger_type"])
        assertEquals(mapOf("revenue" to 4.5, "sku" to "gold"), purchase["custom_parameters"])
        // Only revenue is copied, as value 4.5; sku stays only in custom_parameters.
        assertEquals(mapOf("value" to 4.5), purchase["transaction_details"])
        assertEquals("user-42", purchase["customer_user_id"])
        assertEquals(AppstackAttributionSdk.getAppstackId(), purchase["appstack_id"])

        AppstackAttributionSdk.setCustomerUserId(" ")
        AppstackAttributionSdk.sendEvent(EventType.CUSTOM, "after_clear")
        idleUntil { backend.events("after_clear").isNotEmpty() }
        assertFalse(backend.events("after_clear").single().containsKey("customer_user_id"))
    }
}
