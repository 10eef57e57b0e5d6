package com.evdarex.attribution

/**
 * Logging level for SDK diagnostics.
 */
enum class LogLevel {
    /** Verbose debug logging */
    DEBUG,

    /** Informational messages */
    INFO,

    /** Warnings only */
    WARN,

    /** Errors only */
    ERROR,

    /** No logging */
    NONE
}
