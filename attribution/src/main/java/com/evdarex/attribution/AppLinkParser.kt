/*
 * Pulls a single-segment id and decoded query parameters out of an App Link Uri. parse gets the id
 * from deeplinkId, splits the raw query itself on '&' and '=', decodes each key and value, and
 * wraps both with the Uri in an AppLinkResult.
 */
package com.evdarex.attribution

import android.net.Uri

/**
 * Parses an inbound App Link.
 *
 * `/<deeplinkId>?…` → `<deeplinkId>` is the single path segment.
 * Query params are decoded.
 */
object AppLinkParser {

    /**
     * The `<deeplinkId>` path segment. Returns `null` when there is no single,
     * non-empty path segment.
     */
    fun deeplinkId(uri: Uri): String? {
        val path = uri.encodedPath ?: return null
        if (!path.startsWith("/")) return null
        val segment = path.drop(1)
        // Exactly one segment: no empty, no nested separator.
        if (segment.isEmpty() || segment.contains('/')) return null
        val decoded = Uri.decode(segment)
        // Checked again after decoding because an encoded slash such as "%2F" passes the raw check
        // but becomes '/'.
        if (decoded.isEmpty() || decoded.contains('/')) return null
        return decoded
    }

    fun parse(uri: Uri): AppLinkResult {
        val deeplinkId = deeplinkId(uri)

        val params = linkedMapOf<String, String>()
        // Splitting the encoded query keeps encoded '&' or '=' inside values intact; "a&b=1&b=2"
        // gives a="" and b="2".
        uri.encodedQuery?.takeIf { it.isNotEmpty() }?.split('&')?.forEach { pair ->
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            params[Uri.decode(key)] = Uri.decode(value)
        }

        return AppLinkResult(deeplinkId = deeplinkId, queryParams = params, uri = uri)
    }
}
