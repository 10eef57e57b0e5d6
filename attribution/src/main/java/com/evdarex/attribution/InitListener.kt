package com.evdarex.attribution

/**
 * Listener for SDK initialization events.
 */
interface InitListener {
    /**
     * Called when SDK initialization completes successfully.
     *
     * @param mainThreadDurationMs Time spent on main thread during init (ms)
     * @param totalDurationMs Total initialization time (ms)
     */
    fun onInitialized(mainThreadDurationMs: Long, totalDurationMs: Long) {}

    /**
     * Called when initialization fails.
     *
     * @param t The error that occurred
     */
    fun onError(t: Throwable)
}
