/*
 * Routes user-data reads, writes and clears through UserDataCache for one storage provider,
 * reloading from storage on every read.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.storage.StorageProvider

class UserDataRepository internal constructor(
    private val storage: StorageProvider
) {
    val storedUserData: UserData?
        get() = UserDataCache.load(storage)

    fun saveUserData(data: UserData) {
        UserDataCache.save(storage, data)
    }

    fun clearUserData() {
        UserDataCache.clear(storage)
    }
}
