/*
 * Returns null for null, blank or the literal "{gclid}" placeholder; any other input comes back
 * unchanged.
 */
package com.evdarex.attribution.internal.core

internal object GclidSanitizer {
    fun sanitize(candidate: String?): String? {
        if (candidate.isNullOrBlank()) return null
        return if (candidate == "{gclid}") null else candidate
    }
}
