/*
 * Ignores matchError, so attribution readiness is signalled the same way after a failed fetch as
 * after success.
 */
package com.evdarex.attribution

/**
 * Signals attribution readiness once the match fetch finishes, whether it succeeded or failed.
 */
internal object RunMatchFetchCompletion : (Throwable?) -> Unit {
    override fun invoke(matchError: Throwable?) {
        AppstackAttributionSdk.components.signalAttributionReady()
    }

}
