/*
 * Routes every load, save and clear of the stored UserData through UserDataCache, always passing
 * the one injected StorageProvider.
 */
package com.evdarex.attribution.internal.storage

import com.evdarex.attribution.internal.model.UserData

/**
 * Read/write access to the persisted match payload.
 */
internal class UserDataRepository(private val storage: StorageProvider) {

    /**
     * The nullable result comes straight from UserDataCache.load, unchanged.
     */
    fun getStoredUserData(): UserData? = UserDataCache.load(storage)

    fun saveUserData(data: UserData) {
        UserDataCache.save(storage, data)
    }

    fun clearUserData() {
        UserDataCache.clear(storage)
    }
}
