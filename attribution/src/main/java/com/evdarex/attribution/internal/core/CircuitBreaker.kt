package com.evdarex.attribution.internal.core

/**
 * Opens after [threshold] failed sends in a row; a success closes it and resets the count.
 */
internal class CircuitBreaker(private val threshold: Int) {
    @Volatile
    private var consecutiveFailures = 0

    fun isOpen(): Boolean = consecutiveFailures >= threshold

    @Synchronized
    fun onSuccess() {
        consecutiveFailures = 0
    }

    @Synchronized
    fun onFailure() {
        consecutiveFailures++
    }
}
