package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * UTM parameters. Wire keys are snake_case and mapped to the camelCase properties via [Json].
 */
@JsonClass(generateAdapter = true) internal data class UTMParameters(
  @Json(name = "utm_source") val utmSource: String? = null,
  @Json(name = "utm_medium") val utmMedium: String? = null,
  @Json(name = "utm_campaign") val utmCampaign: String? = null,
  @Json(name = "utm_term") val utmTerm: String? = null,
  @Json(name = "utm_content") val utmContent: String? = null,
  @Json(name = "gclid") val gclid: String? = null,
  /** Raw referrer string. */
  @Json(name = "raw_referrer") val rawReferrer: String? = null,
  /** Referrer click time in seconds. */
  @Json(name = "referrer_click_ts") val referrerClickTimestampSec: Long? = null,
  /** App install time in seconds. */
  @Json(name = "app_install_ts") val appInstallTimestampSec: Long? = null,
)
