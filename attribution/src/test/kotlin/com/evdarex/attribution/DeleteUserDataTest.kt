/*
 * Configures with a customer user id and a match payload, then calls deleteUserData. It checks
 * that one DELETE request names the appstack id, and that the attribution params and the stored
 * customer user id are gone.
 */
package com.evdarex.attribution

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeleteUserDataTest {

    @Test
    fun `deleteUserData deletes on the server by appstack id and clears the local match data and customer id`() {
        val backend = TestBackend().apply { matchBody = """{"deeplink_id":"spring"}""" }
        configureAgainst(backend, customerUserId = "user-7")
        // Match data is in place before deletion, so the empty map afterwards shows it was
        // cleared.
        assertEquals(mapOf("deeplink_id" to "spring"), AppstackAttributionSdk.getAttributionParams())

        runBlocking { AppstackAttributionSdk.deleteUserData() }

        val delete = backend.calls("/android/delete").single()
        assertEquals("DELETE", delete.method)
        assertEquals("/android/delete?appstack_id=${AppstackAttributionSdk.getAppstackId()}", delete.path)
        assertTrue(AppstackAttributionSdk.getAttributionParams().isEmpty())
        assertNull(AppstackAttributionSdk.components.storage.getString("appstack_customer_user_id"))
    }
}
