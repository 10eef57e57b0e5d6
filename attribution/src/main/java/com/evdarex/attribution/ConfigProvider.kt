/*
 * Declares a suspending internal source of RemoteConfig whose callers must handle a null result.
 */
package com.evdarex.attribution

internal interface ConfigProvider {
    suspend fun fetchRemoteConfig(): RemoteConfig?
}
