package com.evdarex.attribution.internal.referrer

/**
 * Scope of an App Set ID; its name is sent as `app_set_id_scope`.
 */
internal enum class AppSetIdScope {
    APP,
    DEVELOPER,
    UNKNOWN,
}
