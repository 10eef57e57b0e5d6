package com.evdarex.attribution

/**
 * Type of an event passed to [AppstackAttributionSdk.sendEvent]. CUSTOM events go out under the
 * caller's name; any other type goes out under its enum name as a standard event.
 */
enum class EventType {
    /** Sent once by the SDK itself; ignored by sendEvent. */
    INSTALL,

    CUSTOM,
}
