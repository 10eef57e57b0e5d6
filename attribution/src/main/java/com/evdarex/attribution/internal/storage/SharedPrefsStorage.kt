/*
 * Implements StorageProvider over one private SharedPreferences file, taken from the application
 * context, and wraps every read and write in a single ReentrantLock. putString, remove and clear
 * queue their writes with apply, while putStringSync blocks on commit.
 */
package com.evdarex.attribution.internal.storage

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SharedPrefsStorage(
    context: Context,
    prefsName: String = "appstack_attribution_sdk_prefs",
) : StorageProvider {

    /**
     * Using applicationContext keeps this object from holding a caller's Activity or Service
     * context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    private val lock = ReentrantLock()

    override fun putString(key: String, value: String) {
        lock.withLock {
            prefs.edit().putString(key, value).apply()
        }
    }

    override fun putStringSync(key: String, value: String) {
        lock.withLock {
            prefs.edit().putString(key, value).commit()
        }
    }

    override fun getString(key: String): String? {
        return lock.withLock {
            prefs.getString(key, null)
        }
    }

    override fun remove(key: String) {
        lock.withLock {
            prefs.edit().remove(key).apply()
        }
    }

    override fun clear() {
        lock.withLock {
            prefs.edit().clear().apply()
        }
    }
}
