/*
 * Checks refreshConfig in two steps. A config with enabled false turns isEnabled off without
 * marking the SDK disabled. A 401 answer makes refreshConfig throw AuthenticationException,
 * disables the SDK and stops any further config request.
 */
package com.evdarex.attribution

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshConfigTest {

    @Test
    fun `refreshConfig applies a changed config, and a 401 disables the SDK`() {
        val backend = TestBackend()
        configureAgainst(backend)
        assertTrue(AppstackAttributionSdk.isEnabled())

        backend.configExtra = ""","enabled":false"""
        runBlocking { AppstackAttributionSdk.refreshConfig() }
        assertFalse(AppstackAttributionSdk.isEnabled())
        assertFalse(AppstackAttributionSdk.isSdkDisabled())

        backend.configStatus = 401
        try {
            runBlocking { AppstackAttributionSdk.refreshConfig() }
            fail("refreshConfig should rethrow the authentication failure")
        } catch (expected: AuthenticationException) {
        }
        assertTrue(AppstackAttributionSdk.isSdkDisabled())
        val calls = backend.calls("/android/config").size
        runBlocking { AppstackAttributionSdk.refreshConfig() }
        // The count was taken after the 401, and it must not grow when refreshConfig runs again.
        assertTrue(calls == backend.calls("/android/config").size)
    }
}
