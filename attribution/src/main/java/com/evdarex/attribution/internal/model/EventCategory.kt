package com.evdarex.attribution.internal.model

/**
 * Event category: a known standard event or a freeform custom one.
 */
internal enum class EventCategory {
    /**
     * Any event that is not a known standard one is CUSTOM.
     */
    STANDARD,

    CUSTOM,
}
