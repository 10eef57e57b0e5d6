/*
 * Builds the User-Agent header value in the form "app/version AppstackSDK/sdk (Android os; API
 * n)". Each field is sanitised so the header stays well-formed. Product tokens keep only HTTP
 * token characters and break up iPhone, iPad and iPod words. The parenthesised comment part drops
 * brackets, semicolons and backslashes. A missing or blank field becomes "unknown".
 */
package com.evdarex.attribution.internal.network

import android.content.Context
import android.os.Build
import com.evdarex.attribution.internal.core.SdkInfo

internal object SdkUserAgent {
    fun from(context: Context): String {
        // Falls back to the given context when it has no application context, so that reading the
        // package still works.
        val appContext = context.applicationContext ?: context
        val packageName = appContext.packageName
        // A lookup failure, or a null versionName, leaves appVersion null, which format then
        // writes as "unknown".
        val appVersion = runCatching {
            appContext.packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull()

        return format(
            appId = packageName,
            appVersion = appVersion,
            sdkVersion = SdkInfo.VERSION,
            osVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT
        )
    }

    private val iosDeviceFamilyToken = Regex("iphone|ipad|ipod", RegexOption.IGNORE_CASE)

    internal fun format(
        appId: String?,
        appVersion: String?,
        sdkVersion: String?,
        osVersion: String?,
        apiLevel: Int
    ): String {
        // For example, inputs "com.example", "1.2 beta", "3.0", "14" and 34 give
        // "com.example/1.2_beta AppstackSDK/3.0 (Android 14; API 34)".
        return buildString {
            append(productToken(appId))
            append('/')
            append(productToken(appVersion))
            append(" AppstackSDK/")
            append(productToken(sdkVersion))
            append(" (Android ")
            append(commentValue(osVersion))
            append("; API ")
            append(apiLevel)
            append(')')
        }
    }

    /**
     * Used when no Context is available, so the app id and version are fixed to unknown.
     */
    internal fun sdkOnly(): String =
        format(
            appId = "unknown",
            appVersion = "unknown",
            sdkVersion = SdkInfo.VERSION,
            osVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT
        )

    private fun productToken(value: String?): String {
        if (value.isNullOrBlank()) return "unknown"
        return value
            .map { if (it.isProductTokenCharacter()) it else '_' }
            .joinToString("")
            .replace(iosDeviceFamilyToken) { match ->
                "${match.value.first()}_${match.value.drop(1)}"
            }
    }

    private fun commentValue(value: String?): String {
        if (value.isNullOrBlank()) return "unknown"
        return value
            .map { if (it.isCommentCharacter()) it else '_' }
            .joinToString("")
    }

    private fun Char.isCommentCharacter(): Boolean {
        // Control characters and all non-ASCII characters, including accented letters, become
        // underscores.
        if (code !in 32..126) return false
        return this !in "();\\"
    }

    private fun Char.isProductTokenCharacter(): Boolean =
        this in 'a'..'z' ||
            this in 'A'..'Z' ||
            this in '0'..'9' ||
            this in "!#$%&'*+-.^_`|~"
}
