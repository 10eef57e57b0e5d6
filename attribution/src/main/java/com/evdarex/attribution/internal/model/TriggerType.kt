/*
 * Lists two trigger kinds, MANUAL and AUTOMATIC, with no data attached.
 */
package com.evdarex.attribution.internal.model

internal enum class TriggerType {
  MANUAL,
  AUTOMATIC,
}
