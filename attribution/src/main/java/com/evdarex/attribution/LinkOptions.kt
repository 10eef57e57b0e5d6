/*
 * Decides whether a URI is accepted as an app link. It requires an absolute hierarchical https URI
 * with a usable host and a parseable deeplinkId, rejects two fixed hosts, and then checks the
 * optional allow-list.
 */
package com.evdarex.attribution

import android.net.Uri
import java.util.Locale

class LinkOptions @JvmOverloads constructor(allowedHosts: Set<String>? = null) {
    val allowedHosts: Set<String>? = allowedHosts?.toSet()

    internal fun accepts(uri: Uri): Boolean {
        if (!uri.isAbsolute ||
            !uri.isHierarchical ||
            !"https".equals(uri.scheme, ignoreCase = true)
        ) return false

        val host = uri.host ?: return false
        if (host.isEmpty() || host.any { it.isWhitespace() }) return false

        // Require a parseable deeplinkId.
        if (AppLinkParser.deeplinkId(uri) == null) return false

        // Case and trailing dots are ignored, so "Example.COM." normalizes to "example.com".
        val normalizedHost = host.lowercase(Locale.ROOT).trimEnd('.')
        // A host made only of dots, such as ".", ends up empty here.
        if (normalizedHost.isEmpty()) return false

        // Reject the SDK's own link hosts.
        if (normalizedHost == "install.example") return false
        if (normalizedHost == "dev.install.example") return false

        // Without an allow-list any other host is accepted.
        return allowedHosts?.any { it.lowercase(Locale.ROOT).trimEnd('.') == normalizedHost } ?: true
    }
}
