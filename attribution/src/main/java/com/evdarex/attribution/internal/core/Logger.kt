/*
 * Wraps android.util.Log so every message goes out under one tag with a bracketed source prefix,
 * and drops messages below a level changed at runtime through setLevel. The internal channel
 * ignores that level and is governed only by internalGate.
 */
package com.evdarex.attribution.internal.core

import android.util.Log
import com.evdarex.attribution.LogLevel

/**
 * Filtered android.util.Log wrapper. All messages are logged under [TAG] and prefixed with
 * "[source]". Log level is filtered at runtime.
 */
internal object Logger {

    const val TAG = "AppstackSdk"
    const val INTERNAL_TAG: String = "AppstackSdk.Internal"

    private var level: LogLevel = LogLevel.INFO

    fun setLevel(l: LogLevel) {
        level = l
    }

    /**
     * Relies on LogLevel declaration order: with INFO set, d() is dropped while i(), w() and e()
     * pass.
     */
    private fun shouldLog(l: LogLevel): Boolean = l.ordinal >= level.ordinal

    private fun msg(source: String, message: String): String = "[$source] $message"

    fun d(tag: String, msg: String) {
        if (shouldLog(LogLevel.DEBUG)) Log.d(TAG, msg(tag, msg))
    }

    fun i(tag: String, msg: String) {
        if (shouldLog(LogLevel.INFO)) Log.i(TAG, msg(tag, msg))
    }

    fun w(tag: String, msg: String) {
        if (shouldLog(LogLevel.WARN)) Log.w(TAG, msg(tag, msg))
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        if (shouldLog(LogLevel.ERROR)) Log.e(TAG, msg(tag, msg), t)
    }

    /**
     * Gate for verbose internal logging. By default enabled only when [INTERNAL_TAG]
     * is loggable at DEBUG level.
     */
    var internalGate: () -> Boolean = { Log.isLoggable(INTERNAL_TAG, Log.DEBUG) }

    fun internal(tag: String, msg: String) {
        if (internalGate()) Log.d(INTERNAL_TAG, msg(tag, msg))
    }

    /** PII redactor — returns first 4 chars + length. */
    fun redact(value: String?): String {
        // Example: "abcdefgh" becomes "abcd…(8)"; values of four characters or fewer appear whole,
        // such as "abc…(3)".
        return if (value == null) "null" else "${value.take(4)}…(${value.length})"
    }
}
