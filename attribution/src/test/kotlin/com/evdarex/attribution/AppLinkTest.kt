/*
 * Checks how AppstackAttributionSdk.handleAppLink and AppLinkParser turn an https app link into a
 * deeplink id and a query map. The first test follows one link through a VIEW Intent, a bare Uri
 * and two host allow lists. The second feeds links that must all give null. The third shows the
 * parser keeping the query when it finds no id.
 */
package com.evdarex.attribution

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLinkTest {

    /**
     * The segment promo%2001 decodes to "promo 01", J%C3%BCrgen is UTF-8 for Jürgen, and the
     * valueless flag parameter is expected to map to an empty string.
     */
    private val link = "https://go.example.com/promo%2001?utm_source=mail&name=J%C3%BCrgen&flag"

    @Test
    fun `handleAppLink parses a VIEW intent and a Uri, and LinkOptions limits the hosts`() {
        val fromIntent = AppstackAttributionSdk.handleAppLink(Intent(Intent.ACTION_VIEW, Uri.parse(link)))!!
        assertEquals("promo 01", fromIntent.deeplinkId)
        assertEquals(mapOf("utm_source" to "mail", "name" to "Jürgen", "flag" to ""), fromIntent.queryParams)

        // The allowed host is written in upper case with a trailing dot, yet the result equals the
        // unrestricted one, so host matching is expected to ignore case and a final dot.
        val allowed = LinkOptions(setOf("GO.example.com."))
        assertEquals(fromIntent, AppstackAttributionSdk.handleAppLink(Uri.parse(link), allowed))
        assertNull(AppstackAttributionSdk.handleAppLink(Uri.parse(link), LinkOptions(setOf("other.example.com"))))
        // A SEND intent gives null even though it carries a valid link, and so does a VIEW intent
        // with no data.
        assertNull(AppstackAttributionSdk.handleAppLink(Intent(Intent.ACTION_SEND, Uri.parse(link))))
        assertNull(AppstackAttributionSdk.handleAppLink(Intent(Intent.ACTION_VIEW)))
    }

    @Test
    fun `links that are not https, have no single id segment or come from the install hosts are refused`() {
        // Each entry breaks one rule: plain http, an empty path, two segments, an id holding an
        // escaped slash, the install host, that host's subdomain in mixed case with a trailing
        // dot, and a string with no scheme.
        listOf(
            "http://go.example.com/promo",
            "https://go.example.com/",
            "https://go.example.com/a/b",
            "https://go.example.com/a%2Fb",
            "https://install.example/promo",
            "https://DEV.install.example./promo",
            "promo",
        ).forEach { assertNull(it, AppstackAttributionSdk.handleAppLink(Uri.parse(it))) }
    }

    @Test
    fun `AppLinkParser keeps the query even without an id`() {
        val result = AppLinkParser.parse(Uri.parse("https://go.example.com/a/b?x=1&x=2"))
        assertNull(result.deeplinkId)
        // x appears twice, and the later value 2 is the one kept.
        assertEquals(mapOf("x" to "2"), result.queryParams)
    }
}
