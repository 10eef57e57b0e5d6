package com.evdarex.attribution.internal.storage

interface StorageProvider {
    /**
     * May return before the value reaches disk.
     */
    fun putString(key: String, value: String)
    /**
     * Null when the key is absent.
     */
    fun getString(key: String): String?
    fun remove(key: String)
    fun clear()
    /**
     * Synchronous write that blocks until data is flushed to disk.
     */
    fun putStringSync(key: String, value: String)
}
