/*
 * Holds what AppLinkParser extracted, alongside the Uri it came from.
 */
package com.evdarex.attribution

import android.net.Uri

data class AppLinkResult(
    val deeplinkId: String?,
    val queryParams: Map<String, String>,
    val uri: Uri,
)
