package com.evdarex.attribution.internal.referrer

/**
 * App Set ID returned by [AppSetIdProvider].
 *
 * @property id The App Set ID string.
 * @property scope The scope of the ID.
 */
internal data class AppSetId(val id: String, val scope: AppSetIdScope)
