/*
 * Checks that configureWrapper reports success to its listener and that the INSTALL event reaching
 * the proxy URL carries the given wrapper version.
 */
package com.evdarex.attribution

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WrapperTest {

    @Test
    fun `configureWrapper sends its version with the install event to the proxy URL`() {
        val backend = TestBackend()
        val listener = RecordingListener()
        AppstackAttributionSdk.setProxyUrl(backend.baseUrl)

        AppstackAttributionSdk.configureWrapper(hostApplication(), TestBackend.API_KEY, "flutter-3.1.0", listener = listener)
        // Waits only on initialization completing; listener.initialized then shows whether it
        // succeeded.
        idleUntil { AppstackAttributionSdk.components.initializationDeferred.isCompleted }

        assertTrue(listener.initialized)
        assertEquals("flutter-3.1.0", backend.events("INSTALL").single()["wrapper_version"])
    }
}
