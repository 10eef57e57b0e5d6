/*
 * Exposes the SDK's version string as a single shared value.
 */
package com.evdarex.attribution.internal.core

/** SDK version string. */
internal object SdkInfo {
    val VERSION: String = "1.11.1"
}
