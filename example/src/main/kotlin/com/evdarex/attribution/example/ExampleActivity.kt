package com.evdarex.attribution.example

import android.app.Activity
import android.os.Bundle
import com.evdarex.attribution.AppLinkResult
import com.evdarex.attribution.AppstackAttributionSdk

/**
 * Opened by an App Link: hands its VIEW intent to the SDK.
 */
class ExampleActivity : Activity() {

    var appLink: AppLinkResult? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLink = AppstackAttributionSdk.handleAppLink(intent)
    }
}
