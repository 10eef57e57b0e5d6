/*
 * Both writes use the same storage instance from the SDK components, first-run marker before
 * install time.
 */
package com.evdarex.attribution

import android.content.Context

/**
 * Stores the SDK first-run marker and the app install time when they are available.
 */
internal suspend fun storeStartupState(context: Context) {
    val storage = AppstackAttributionSdk.components.storage
    AppstackAttributionSdk.storeSdkFirstRunIfMissing(storage)
    AppstackAttributionSdk.storeAppInstallTimeIfAvailable(storage, context)
}
