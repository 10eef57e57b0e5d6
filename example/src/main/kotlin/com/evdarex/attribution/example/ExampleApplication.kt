/*
 * A sample host Application that, in onCreate, points the SDK at the URL and API key the runner
 * puts in system properties. It keeps the init outcome as text in initResult for the runner to
 * print.
 */
package com.evdarex.attribution.example

import android.app.Application
import com.evdarex.attribution.AppstackAttributionSdk
import com.evdarex.attribution.InitListener
import com.evdarex.attribution.LogLevel

/**
 * A host app: points the SDK at the backend stand-in and configures it in onCreate.
 */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppstackAttributionSdk.setProxyUrl(System.getProperty(BACKEND_URL_PROPERTY))
        AppstackAttributionSdk.configure(this, System.getProperty(API_KEY_PROPERTY), LogLevel.DEBUG, listener)
    }

    /**
     * Initialized during construction, before onCreate runs, so configure gets a non-null
     * listener.
     */
    private val listener = object : InitListener {
        override fun onInitialized(mainThreadDurationMs: Long, totalDurationMs: Long) {
            initResult = "initialized (main thread ${mainThreadDurationMs}ms, total ${totalDurationMs}ms)"
        }

        override fun onError(t: Throwable) {
            initResult = "error: $t"
        }
    }

    companion object {
        const val BACKEND_URL_PROPERTY = "example.backend.url"
        const val API_KEY_PROPERTY = "example.api.key"

        /**
         * Volatile because the listener may write it on another thread while the runner polls it.
         */
        @Volatile
        var initResult: String? = null
    }
}
