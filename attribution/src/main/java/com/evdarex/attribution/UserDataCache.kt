/*
 * Persists one UserData record as a JSON string under a fixed storage key, using a lazily built
 * Moshi adapter in both directions. save serialises and writes the record, load reads and parses
 * it back, and clear removes the key. The object holds no storage of its own, so callers must pass
 * the same StorageProvider each time to read back what they wrote. Errors in save and load are
 * logged and swallowed instead of thrown.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.storage.StorageProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Helper for persisting matched deferred deep link data locally.
 */
object UserDataCache {

    /**
     * Because there is one key, each save overwrites the previous record.
     */
    private const val KEY_USER_DATA = "appstack_user_data"

    /**
     * The adapter is built on the first load or save call and reused after that.
     */
    private val adapter: JsonAdapter<UserData> by lazy {
        Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
            .adapter(UserData::class.java)
    }

    /**
     * Returns null when the key is absent, when parsing throws, or when the stored JSON is a
     * literal null.
     */
    fun load(storage: StorageProvider): UserData? {
        val json = storage.getString(KEY_USER_DATA) ?: run {
            Logger.d("UserDataCache", "No cached UserData found")
            return null
        }
        return try {
            adapter.fromJson(json)?.also { data ->
                Logger.d(
                    "UserDataCache",
                    "Loaded cached UserData: deeplinkId=${data.deeplinkId} gclid=${data.gclid} queryKeys=${data.queryParams?.keys}"
                )
            }
        } catch (t: Throwable) {
            // A corrupt stored string becomes a cache miss instead of a crash, but the bad entry
            // stays in storage until it is overwritten or cleared.
            Logger.w("UserDataCache", "Failed to parse cached UserData: ${t.message}")
            null
        }
    }

    /**
     * The caller cannot tell whether the write succeeded, because failures are only logged.
     */
    fun save(storage: StorageProvider, data: UserData) {
        try {
            val json = adapter.toJson(data)
            storage.putString(KEY_USER_DATA, json)
            Logger.d(
                "UserDataCache",
                "Saved UserData: deeplinkId=${data.deeplinkId} gclid=${data.gclid} queryKeys=${data.queryParams?.keys}"
            )
        } catch (t: Throwable) {
            Logger.w("UserDataCache", "Failed to save UserData: ${t.message}")
        }
    }

    /**
     * Unlike load and save, this call is not wrapped in a try block, so storage errors propagate.
     */
    fun clear(storage: StorageProvider) {
        storage.remove(KEY_USER_DATA)
    }
}
