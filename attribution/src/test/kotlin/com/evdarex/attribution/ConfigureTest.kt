/*
 * Walks through a first configure against a TestBackend. The listener reports initialization, and
 * the config fetched with the API key enables the SDK and sets the app id. Exactly one INSTALL
 * event is posted, carrying the new appstack id, and a second first-launch check then sends
 * nothing.
 */
package com.evdarex.attribution

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigureTest {

    @Test
    fun `configure applies the remote config, posts INSTALL once and reports onInitialized`() {
        val backend = TestBackend()
        // No appstack id exists before configure runs.
        assertNull(AppstackAttributionSdk.getAppstackId())

        val listener = configureAgainst(backend)

        assertTrue(listener.initialized)
        assertTrue(AppstackAttributionSdk.isEnabled())
        assertEquals(TestBackend.APP_ID, AppstackAttributionSdk.components.remoteConfig.appId)
        assertEquals(TestBackend.API_KEY, backend.calls("/android/config").single().headers["X-Api-Key"])
        val install = backend.events("INSTALL").single()
        assertEquals(TestBackend.APP_ID, install["app_id"])
        assertEquals("AUTOMATIC", install["trigger_type"])
        val appstackId = AppstackAttributionSdk.getAppstackId()
        assertEquals(appstackId, install["appstack_id"])

        // The next launch finds the install flag and sends nothing.
        assertNull(AppstackAttributionSdk.sendInstallIfFirstLaunch())
        // The INSTALL count stays at one, and the appstack id is unchanged across the second
        // check.
        assertEquals(1, backend.events("INSTALL").size)
        assertEquals(appstackId, AppstackAttributionSdk.getAppstackId())
    }
}
