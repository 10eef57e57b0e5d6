/*
 * Sends an event before configure and lets the config request fail with 401. The
 * AuthenticationException must reach both the listener and lastInitError, and the SDK must end
 * disabled. Neither the early event nor a later one may ever be posted.
 */
package com.evdarex.attribution

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RejectedKeyTest {

    @Test
    fun `a rejected API key disables the SDK and discards the buffered events`() {
        val backend = TestBackend().apply { configStatus = 401 }
        AppstackAttributionSdk.sendEvent(EventType.CUSTOM, "early")

        val listener = configureAgainst(backend)
        idleUntil { AppstackAttributionSdk.components.initializationDeferred.isCompleted }

        assertTrue(listener.error is AuthenticationException)
        assertTrue(AppstackAttributionSdk.lastInitError is AuthenticationException)
        assertTrue(AppstackAttributionSdk.isSdkDisabled())
        AppstackAttributionSdk.sendEvent(EventType.CUSTOM, "late")
        assertTrue(backend.events().isEmpty())
    }
}
