/*
 * Runs a full configure against a TestBackend whose match endpoint answers with a payload. It
 * checks that awaitAttributionParams and getAttributionParams both return the merged match data.
 * It also checks that the single match request carried the expected path, User-Agent and device
 * headers.
 */
package com.evdarex.attribution

import android.os.Build
import com.evdarex.attribution.internal.network.SdkUserAgent
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttributionTest {

    @Test
    fun `the match answer becomes the attribution params, asked for with user agent and device signals`() {
        val backend = TestBackend().apply {
            // The top-level gclid G-1 and the gclid old inside query_params disagree, and the
            // expected map below keeps G-1 and adds deeplink_id.
            matchBody = """{"deeplink_id":"spring","gclid":"G-1","query_params":{"utm_source":"mail","gclid":"old"}}"""
        }
        configureAgainst(backend)

        val expected = mapOf("utm_source" to "mail", "gclid" to "G-1", "deeplink_id" to "spring")
        assertEquals(expected, runBlocking { AppstackAttributionSdk.awaitAttributionParams() })
        // Once match data exists, the raw referrer passed here is ignored.
        assertEquals(expected, AppstackAttributionSdk.getAttributionParams("utm_source=ignored"))

        val match = backend.calls("/match/").single()
        assertEquals("/match/${TestBackend.APP_ID}?appstack_id=${AppstackAttributionSdk.getAppstackId()}", match.path)
        assertEquals(SdkUserAgent.from(RuntimeEnvironment.getApplication()), match.headers["User-Agent"])
        assertEquals(Build.VERSION.RELEASE, match.headers["X-Device-OS-Version"])
        assertEquals(TimeZone.getDefault().id, match.headers["X-Device-Timezone"])
        assertEquals(Runtime.getRuntime().availableProcessors().toString(), match.headers["X-Device-CPU-Core-Count"])
    }
}
