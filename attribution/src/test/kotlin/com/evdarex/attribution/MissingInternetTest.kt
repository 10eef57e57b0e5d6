/*
 * Configures with a host application that lacks the INTERNET permission. The listener and
 * lastInitError must hold the same IllegalStateException. The SDK must stay unconfigured and
 * disabled, and the backend must receive no call at all.
 */
package com.evdarex.attribution

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MissingInternetTest {

    @Test
    fun `configure without INTERNET reports onError and stays unconfigured`() {
        val backend = TestBackend()
        val listener = RecordingListener()
        AppstackAttributionSdk.setProxyUrl(backend.baseUrl)

        AppstackAttributionSdk.configure(hostApplication(grantInternet = false), TestBackend.API_KEY, listener = listener)

        assertTrue(listener.error is IllegalStateException)
        assertSame(listener.error, AppstackAttributionSdk.lastInitError)
        assertFalse(AppstackAttributionSdk.isConfigured())
        assertTrue(AppstackAttributionSdk.isSdkDisabled())
        assertTrue(backend.calls.isEmpty())
    }
}
