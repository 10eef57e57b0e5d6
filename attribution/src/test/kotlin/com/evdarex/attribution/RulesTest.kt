/*
 * Unit-tests the SDK's separate rules without a full configure: the install and match-fetch gates,
 * the pending event buffer, and install referrer parsing and caching. It covers install event
 * building, the raw referrer fallback of getAttributionParams, RetryInterceptor and User-Agent
 * formatting. It also covers the match client, the matcher and the tracker's failure cut-off.
 * Network calls go to MockWebServer or to OkHttp interceptors that answer in place.
 */
package com.evdarex.attribution

import android.os.Bundle
import com.android.installreferrer.api.ReferrerDetails
import com.evdarex.attribution.AppstackAttributionSdk.InstallAction
import com.evdarex.attribution.AppstackAttributionSdk.MatchFetchAction
import com.evdarex.attribution.internal.core.EventTracker
import com.evdarex.attribution.internal.core.InstallationIdProviderImpl
import com.evdarex.attribution.internal.core.PendingEventBuffer
import com.evdarex.attribution.internal.model.EventServerLogRequest
import com.evdarex.attribution.internal.model.EventUserData
import com.evdarex.attribution.internal.model.RemoteConfig
import com.evdarex.attribution.internal.model.UTMParameters
import com.evdarex.attribution.internal.model.UserData
import com.evdarex.attribution.internal.network.NetworkClient
import com.evdarex.attribution.internal.network.NetworkConnectivityChecker
import com.evdarex.attribution.internal.network.RetryInterceptor
import com.evdarex.attribution.internal.network.SdkUserAgent
import com.evdarex.attribution.internal.referrer.AppSetId
import com.evdarex.attribution.internal.referrer.AppSetIdProvider
import com.evdarex.attribution.internal.referrer.AppSetIdScope
import com.evdarex.attribution.internal.referrer.DeviceIdentifiers
import com.evdarex.attribution.internal.referrer.DeviceIdentifierProviders
import com.evdarex.attribution.internal.referrer.GaidProvider
import com.evdarex.attribution.internal.referrer.PlayStoreReferrerProvider
import com.evdarex.attribution.internal.referrer.ReferrerProvider
import com.evdarex.attribution.internal.storage.SharedPrefsStorage
import com.evdarex.attribution.internal.storage.UserDataClient
import com.evdarex.attribution.internal.storage.UserDataMatcher
import com.evdarex.attribution.internal.storage.UserDataRepository
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val storage = SharedPrefsStorage(hostApplication())

    @Test
    fun `the install gate checks the sent flag, then install proximity, then the enabled state`() {
        // The first run is stamped now and the install two days earlier, and with both other
        // inputs true the gate answers SKIP_AND_MARK.
        val now = System.currentTimeMillis()
        storage.putString("appstack_sdk_first_run_ts_ms", now.toString())
        storage.putString("appstack_app_install_ts_ms", (now - 2 * 86_400_000L).toString())
        assertEquals(InstallAction.SKIP_AND_MARK, AppstackAttributionSdk.decideInstallAction(storage, true, true))
        assertEquals(MatchFetchAction.SKIP_TOO_FAR, AppstackAttributionSdk.decideMatchFetchAction(false, true, false))

        // An unparsable install timestamp no longer yields SKIP_AND_MARK, and the result then
        // follows the last argument: DISABLED for false, SEND for true.
        storage.putString("appstack_app_install_ts_ms", "corrupt")
        assertEquals(InstallAction.DISABLED, AppstackAttributionSdk.decideInstallAction(storage, false, false))
        assertEquals(InstallAction.SEND, AppstackAttributionSdk.decideInstallAction(storage, false, true))
        // In the match-gate cases shown, a true first argument or a false second one gives
        // SKIP_DISABLED, and only false, true, true gives FETCH.
        assertEquals(MatchFetchAction.SKIP_DISABLED, AppstackAttributionSdk.decideMatchFetchAction(true, true, false))
        assertEquals(MatchFetchAction.SKIP_DISABLED, AppstackAttributionSdk.decideMatchFetchAction(false, false, true))
        assertEquals(MatchFetchAction.FETCH, AppstackAttributionSdk.decideMatchFetchAction(false, true, true))

        // With the sent flag stored, the inputs that gave SEND above now give ALREADY_SENT, so the
        // flag is checked first.
        storage.putString("appstack_install_sent", "1")
        assertEquals(InstallAction.ALREADY_SENT, AppstackAttributionSdk.decideInstallAction(storage, false, true))
    }

    @Test
    fun `the pending buffer holds events in order up to its size, then sends or drops once opened or discarded`() {
        // With room for two, the third offer is dropped. open hands back a and b in offer order,
        // and any offer after open is sent at once.
        val buffer = PendingEventBuffer(maxSize = 2)
        assertEquals(PendingEventBuffer.Offer.BUFFERED, buffer.offer(EventType.CUSTOM, "a", null))
        assertEquals(PendingEventBuffer.Offer.BUFFERED, buffer.offer(EventType.CUSTOM, "b", null))
        assertEquals(PendingEventBuffer.Offer.DROPPED_FULL, buffer.offer(EventType.CUSTOM, "c", null))
        assertEquals(listOf("a", "b"), buffer.open().map { it.name })
        assertEquals(PendingEventBuffer.Offer.SEND_NOW, buffer.offer(EventType.CUSTOM, "d", null))

        // discard reports how many events it threw away, here one, and later offers are dropped as
        // disabled.
        val discarded = PendingEventBuffer()
        discarded.offer(EventType.CUSTOM, "a", null)
        assertEquals(1, discarded.discard())
        assertEquals(PendingEventBuffer.Offer.DROPPED_DISABLED, discarded.offer(EventType.CUSTOM, "b", null))
    }

    @Test
    fun `the install referrer is parsed into its fields and kept, and a failed read is retried later`() {
        val details = ReferrerDetails(Bundle().apply {
            putString("install_referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale&gclid=abc")
            putLong("referrer_click_timestamp_seconds", 1_700_000_000L)
            putLong("install_begin_timestamp_seconds", 0L)
        })
        // reads counts calls to the first provider's reader only, and answer stays null until the
        // real details are set.
        val reads = AtomicInteger()
        var answer: ReferrerDetails? = null
        val provider = PlayStoreReferrerProvider(hostApplication(), storage) { reads.incrementAndGet(); answer }

        // A null read gives empty UTMParameters and is not cached, as reads reaching 2 below
        // shows, so the next call reads again.
        assertEquals(UTMParameters(), runBlocking { provider.getInstallReferrer() })
        answer = details
        // spring%20sale decodes to spring sale and the click time 1_700_000_000 is kept, while the
        // zero install-begin time does not appear in the expected value.
        val parsed = runBlocking { provider.getInstallReferrer() }
        assertEquals(
            UTMParameters(
                utmSource = "google", utmMedium = "cpc", utmCampaign = "spring sale", gclid = "abc",
                rawReferrer = details.installReferrer, referrerClickTimestampSec = 1_700_000_000L,
            ),
            parsed,
        )
        // A new provider on the same storage, whose reader gives null, still returns the parsed
        // value, so the first successful result was stored.
        assertEquals(parsed, runBlocking { PlayStoreReferrerProvider(hostApplication(), storage) { null }.getInstallReferrer() })
        assertEquals(2, reads.get())
        // The whole referrer is decoded before splitting, and only the first = separates key from
        // value, so utm_source=a=b=c gives a=b=c.
        assertEquals("a=b=c", PlayStoreReferrerProvider.parse("utm_source%3Da%3Db%3Dc", 0, 0).utmSource)
    }

    @Test
    fun `the install event carries the identifiers and referrer, preferring the matched gclid to the referrer's`() {
        val identifiers = DeviceIdentifiers("gaid-1", AppSetId("set-1", AppSetIdScope.DEVELOPER))
        val referrer = PlayStoreReferrerProvider.parse("utm_source=google&gclid=ref-gclid", 10L, 20L)
        // The matched gclid is the placeholder text {gclid}, and the expected user data keeps the
        // referrer's ref-gclid with the timestamps 10 and 20.
        val event = AppstackAttributionSdk.buildInstallEvent("id-1", "app.id", identifiers, "cust", referrer, UserData(gclid = "{gclid}"), null)
        assertEquals(listOf("gaid-1", "set-1", "DEVELOPER"), listOf(event.gaid, event.appSetId, event.appSetIdScope))
        assertEquals(EventUserData(gclid = "ref-gclid", utmSource = "google", rawReferrer = referrer.rawReferrer,
            referrerClickTimestampSec = 10L, appInstallTimestampSec = 20L), event.userData)

        // A real matched gclid such as m wins over the referrer's.
        val matched = AppstackAttributionSdk.buildInstallEvent("id-1", "app.id", identifiers, null, referrer, UserData(gclid = "m"), null)
        assertEquals("m", matched.userData?.gclid)
    }

    @Test
    fun `getAttributionParams falls back to the raw referrer, decoded, before any match data`() {
        // The referrer first decodes to utm_source=google&utm_medium=c=pc&junk. junk has no = and
        // is dropped, and c=pc keeps its inner =.
        assertEquals(
            mapOf("utm_source" to "google", "utm_medium" to "c=pc"),
            AppstackAttributionSdk.getAttributionParams("utm_source%3Dgoogle%26utm_medium%3Dc%3Dpc%26junk"),
        )
        // A blank referrer and one with a bad percent escape both give an empty map.
        assertTrue(AppstackAttributionSdk.getAttributionParams("  ").isEmpty())
        assertTrue(AppstackAttributionSdk.getAttributionParams("%zz").isEmpty())
    }

    @Test
    fun `RetryInterceptor retries 5xx and 429 with Retry-After, not 4xx, and never the config call`() {
        MockWebServer().use { server ->
            val client = OkHttpClient.Builder().addInterceptor(RetryInterceptor(2, 1L, 5L, 0.0)).build()
            fun call(path: String) = client.newCall(Request.Builder().url(server.url(path)).build()).execute().use { it.code }

            server.enqueue(MockResponse().setResponseCode(503))
            server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "0"))
            server.enqueue(MockResponse().setResponseCode(200))
            // The server answers 503, then 429 with Retry-After 0, then 200. Both errors are
            // retried, so three requests reach the server.
            assertEquals(200, call("/v2/events"))
            assertEquals(3, server.requestCount)

            server.enqueue(MockResponse().setResponseCode(400))
            // A 400 is returned at once, adding a single request.
            assertEquals(400, call("/v2/events"))
            assertEquals(4, server.requestCount)

            server.enqueue(MockResponse().setResponseCode(503))
            // The config path is not retried even on 503, so the count rises only to 5.
            assertEquals(503, call("/android/config"))
            assertEquals(5, server.requestCount)

            repeat(3) { server.enqueue(MockResponse().setResponseCode(500)) }
            // Three 500s use up every attempt, so the last 500 is returned and the count rises by
            // three to 8.
            assertEquals(500, call("/v2/events"))
            assertEquals(8, server.requestCount)
        }
    }

    @Test
    fun `the User-Agent keeps only token and comment characters`() {
        // Spaces become underscores, a blank version becomes unknown, the parentheses of 15 (x)
        // turn into underscores, and API 35 is appended.
        assertEquals(
            "my_app/1.0_beta AppstackSDK/unknown (Android 15 _x_; API 35)",
            SdkUserAgent.format("my app", "1.0 beta", " ", "15 (x)", 35),
        )
        // iPhone and iPad come out as i_Phone and i_Pad, and a null OS release becomes unknown.
        assertEquals("i_Phone/i_Pad AppstackSDK/1 (Android unknown; API 1)", SdkUserAgent.format("iPhone", "iPad", "1", null, 1))
    }

    @Test
    fun `the match request goes only to an https match_url, with the referrer when there is one`() {
        val seen = mutableListOf<HttpUrl>()
        // The interceptor records each URL and answers 200 with a deeplink payload, so no request
        // leaves the process.
        val client = UserDataClient(OkHttpClient.Builder().addInterceptor { chain ->
            seen += chain.request().url
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"deeplink_id":"d1"}""".toResponseBody()).build()
        }.build())

        client.matchUrl = "https://match.example.com/base"
        assertEquals("d1", runBlocking { client.fetchUserData("app.id", "id-1", "utm_source=x") }?.deeplinkId)
        // The app id is added as a path segment after the base, followed by appstack_id and the
        // referrer, whose = is escaped as %3D.
        assertEquals("https://match.example.com/base/app.id?appstack_id=id-1&referrer=utm_source%3Dx", seen[0].toString())

        // An http match URL is not used: the request still goes out over https to another host,
        // and the blank referrer is left off.
        client.matchUrl = "http://match.example.com/base"
        runBlocking { client.fetchUserData("app.id", "id-1", " ") }
        assertTrue(seen[1].isHttps)
        assertTrue(seen[1].host != "match.example.com")
        assertNull(seen[1].queryParameter("referrer"))
    }

    @Test
    fun `the matcher fetches only while the retry window since install is open, and only once`() {
        val fetches = AtomicInteger()
        val client = UserDataClient(OkHttpClient.Builder().addInterceptor { chain ->
            fetches.incrementAndGet()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"deeplink_id":"d1"}""".toResponseBody()).build()
        }.build())
        val repository = UserDataRepository(storage)
        // With a window of 3600 s, that is 3_600_000 ms, the matcher skips at 3_601_000 ms after
        // install and fetches at 3_599_000 ms.
        val installedAt = 1_000_000L
        var now = installedAt + 3_601_000L
        val matcher = UserDataMatcher(client, repository, InstallationIdProviderImpl(storage), { installedAt }, { now })

        matcher.applyInstallRetryWindowSeconds(3600)
        // join waits for the launched refresh, so the fetch count is final when it is checked.
        runBlocking { matcher.refreshIfNeeded("app.id").join() }
        assertEquals(0, fetches.get())

        now = installedAt + 3_599_000L
        runBlocking { matcher.refreshIfNeeded("app.id").join() }
        // The second refresh finds the cached payload and does not fetch, so the count stays at
        // one.
        runBlocking { matcher.refreshIfNeeded("app.id").join() }
        assertEquals(1, fetches.get())
        assertEquals("d1", repository.getStoredUserData()?.deeplinkId)
    }

    @Test
    fun `the tracker stops sending after five failures in a row, and a success resets the count`() {
        val attempts = AtomicInteger()
        var failing = true
        // Every postEvent is counted, and while failing is true each call throws HttpException
        // 400.
        val network = object : NetworkClient {
            override suspend fun postEvent(event: EventServerLogRequest) {
                attempts.incrementAndGet()
                if (failing) throw HttpException(400)
            }
            override suspend fun fetchRemoteConfig(): RemoteConfig = error("not used")
            override suspend fun deleteUserData(appstackId: String) = error("not used")
        }
        val tracker = EventTracker(
            storage = storage,
            network = network,
            installationIdProvider = InstallationIdProviderImpl(storage),
            identifierProviders = DeviceIdentifierProviders(
                object : GaidProvider { override suspend fun getGaid(): String? = null },
                object : AppSetIdProvider { override suspend fun getAppSetId() = null },
            ),
            referrerProvider = object : ReferrerProvider { override suspend fun getInstallReferrer() = UTMParameters() },
            userDataRepository = UserDataRepository(storage),
            connectivityChecker = NetworkConnectivityChecker(hostApplication()),
            remoteConfigProvider = { RemoteConfig(appId = "app.id") },
        )
        fun send() = runBlocking { tracker.trackEvent(EventType.CUSTOM, "e", null).join() }

        repeat(4) { send() }
        failing = false
        send()
        failing = true
        // Four failures come first, then a success that resets the count, then six calls of which
        // only five are attempted: 4 + 1 + 5 = 10.
        repeat(6) { send() }
        assertEquals(10, attempts.get())
    }
}
