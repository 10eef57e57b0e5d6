/*
 * Starts the backend stand-in, then boots the example host app under Robolectric, the Android host
 * here, and prints what the SDK computed and what the stand-in received. The Robolectric part does
 * only what the device and the system do for an app: it grants the manifest's INTERNET permission,
 * gives the device a validated Wi-Fi network, creates the Application and calls onCreate, runs the main looper, and opens the Activity with a
 * VIEW intent.
 */
package com.evdarex.attribution.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import com.evdarex.attribution.AppstackAttributionSdk
import com.evdarex.attribution.EventType
import com.evdarex.attribution.stubs.BackendStandIn
import java.io.File
import java.util.function.ToIntFunction
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private const val EVENT_COUNT_PROPERTY = "example.backend.eventCount"
private const val APPSTACK_ID_PROPERTY = "example.appstackId"

fun main() {
    val settings = File(System.getProperty("backend.settings", "stubs/backend-settings.json"))
    BackendStandIn(settings).start().use { backend ->
        val trustStore = File.createTempFile("backend-stand-in", ".p12").apply { deleteOnExit() }
        backend.writeTrustStore(trustStore, "stand-in")
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty(ExampleApplication.BACKEND_URL_PROPERTY, backend.baseUrl)
        System.setProperty(ExampleApplication.API_KEY_PROPERTY, System.getProperty("example.api.key", "example-api-key"))
        // The Robolectric sandbox has its own copy of every class but the JDK's, so it reads the
        // stand-in through a JDK interface.
        System.getProperties()[EVENT_COUNT_PROPERTY] = ToIntFunction<String> { backend.eventsFor(it).size }

        val result = JUnitCore.runClasses(ExampleHost::class.java)
        result.failures.forEach { println("Example failed: ${it.trace}") }

        val appstackId = System.getProperty(APPSTACK_ID_PROPERTY)
        println("Events received by the stand-in for $appstackId:")
        backend.eventsFor(appstackId.orEmpty()).forEach { event ->
            println("  ${event["event_type"]} ${event["event_name"]} custom_parameters=${event["custom_parameters"]} " +
                "transaction_details=${event["transaction_details"]} user_data=${event["user_data"]}")
        }
        if (!result.wasSuccessful()) System.exit(1)
    }
    System.exit(0)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
// The JDK's TLS serves the stand-in in this JVM; Robolectric's Conscrypt would replace its EC parameters.
@ConscryptMode(ConscryptMode.Mode.OFF)
@OptIn(DelicateCoroutinesApi::class)
class ExampleHost {

    @Test
    fun run() {
        val system = RuntimeEnvironment.getApplication()
        shadowOf(system).grantPermissions(Manifest.permission.INTERNET)
        val connectivity = system.getSystemService(ConnectivityManager::class.java)!!
        val validatedWifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validatedWifi)
        val app = ExampleApplication()
        ReflectionHelpers.callInstanceMethod<Unit>(
            Application::class.java, app, "attach", ClassParameter.from(Context::class.java, system.baseContext),
        )
        app.onCreate()
        waitFor { ExampleApplication.initResult != null }
        println("Init listener: ${ExampleApplication.initResult}")

        val appstackId = AppstackAttributionSdk.getAppstackId()
        System.setProperty(APPSTACK_ID_PROPERTY, appstackId.orEmpty())
        println("getAppstackId(): $appstackId")

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example.com/summer-sale?utm_source=newsletter&promo=SUMMER%2024"))
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, link).create().get()
        println("handleAppLink(intent): ${activity.appLink}")

        val params = GlobalScope.async(Dispatchers.IO) { AppstackAttributionSdk.awaitAttributionParams() }
        waitFor { params.isCompleted }
        println("awaitAttributionParams(): ${runBlocking { params.await() }}")

        AppstackAttributionSdk.sendEvent(
            EventType.CUSTOM,
            "purchase_completed",
            mapOf("revenue" to 9.99, "sku" to "premium_monthly"),
        )
        @Suppress("UNCHECKED_CAST")
        val eventCount = System.getProperties()[EVENT_COUNT_PROPERTY] as ToIntFunction<String>
        waitFor { eventCount.applyAsInt(appstackId.orEmpty()) >= 2 }
    }

    /** Runs the main looper, as the system does for an app, until [done] or 20 seconds. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
