/*
 * Keeps one UserData record as a JSON string under a single key in a StorageProvider that the
 * caller passes in. save serializes the record with Moshi and writes it synchronously, load reads
 * the string and parses it back, and clear removes the key. Failures are logged and swallowed, so
 * a failed load yields null and a failed save returns normally.
 */
package com.evdarex.attribution.internal.storage

import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.model.UserData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Persistent cache for [UserData], stored as JSON in a [StorageProvider].
 */
internal object UserDataCache {

    private const val KEY_USER_DATA = "appstack_user_data"

    /**
     * Built on first use and then reused by every load and save, from a Moshi instance with
     * default settings.
     */
    private val adapter: JsonAdapter<UserData> by lazy {
        Moshi.Builder().build().adapter(UserData::class.java)
    }

    // ── Load from disk ─────────────────────────────────────────────────────

    fun load(storage: StorageProvider): UserData? {
        val json = storage.getString(KEY_USER_DATA)
        if (json == null) {
            Logger.d("UserDataCache", "No cached UserData found")
            return null
        }
        // A corrupt or mismatched stored string is caught here and reads as a missing cache
        // instead of throwing. A null result from fromJson is also returned as null.
        return try {
            val data = adapter.fromJson(json)
            if (data != null) {
                Logger.d("UserDataCache", "Loaded cached UserData: deeplinkId=${Logger.redact(data.deeplinkId)} gclid=${if (data.gclid != null) "present" else "absent"} queryKeys=${data.queryParams?.keys}")
            }
            data
        } catch (t: Throwable) {
            Logger.w("UserDataCache", "Failed to parse cached UserData: ${t.message}")
            null
        }
    }

    // ── Save to disk ──────────────────────────────────────────────────────

    fun save(storage: StorageProvider, data: UserData) {
        try {
            val json = adapter.toJson(data)
            storage.putStringSync(KEY_USER_DATA, json)
            Logger.d("UserDataCache", "Saved UserData: deeplinkId=${Logger.redact(data.deeplinkId)} gclid=${if (data.gclid != null) "present" else "absent"} queryKeys=${data.queryParams?.keys}")
        } catch (t: Throwable) {
            Logger.w("UserDataCache", "Failed to save UserData: ${t.message}")
        }
    }

    // ── Clear ─────────────────────────────────────────────────────────────

    fun clear(storage: StorageProvider) {
        storage.remove(KEY_USER_DATA)
    }
}
