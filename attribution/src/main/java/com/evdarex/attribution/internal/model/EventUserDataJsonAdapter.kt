/*
 * Converts EventUserData to and from a JSON object keyed by the snake_case names in options.
 * fromJson reads each known key through one shared nullable String or Long adapter and records in
 * a bitmask which keys appeared. It then either calls the primary constructor directly or, when
 * some keys were absent, calls a defaults constructor found by reflection and cached in
 * constructorRef. toJson writes every field in a fixed order through the same two delegate
 * adapters.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

internal class EventUserDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<EventUserData>() {
  /**
   * selectName returns a position in this list, so the order must match the when branches in
   * fromJson; for example, index 8 is referrer_click_ts and index 9 is app_install_ts.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deeplink_id", "gclid",
      "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content", "raw_referrer",
      "referrer_click_ts", "app_install_ts")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "deeplinkId")

  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "referrerClickTimestampSec")

  /**
   * Volatile so that a constructor looked up on one thread is visible to other threads; if two
   * threads race, the lookup just runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<EventUserData>? = null

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("EventUserData").append(')')
      }

  public override fun fromJson(reader: JsonReader): EventUserData {
    var deeplinkId: String? = null
    var gclid: String? = null
    var utmSource: String? = null
    var utmMedium: String? = null
    var utmCampaign: String? = null
    var utmTerm: String? = null
    var utmContent: String? = null
    var rawReferrer: String? = null
    var referrerClickTimestampSec: Long? = null
    var appInstallTimestampSec: Long? = null
    // Starts with every bit set, and each key read clears its own bit (bit i for index i). A bit
    // still set afterwards marks a field whose default should apply.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          // The name and its value are both consumed, so unknown keys are ignored rather than
          // failing the parse.
          reader.skipValue()
        }
        0 -> {
          deeplinkId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          gclid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          utmSource = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          utmMedium = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          utmCampaign = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          utmTerm = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          utmContent = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 64.inv()
        }
        7 -> {
          rawReferrer = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 128.inv()
        }
        8 -> {
          referrerClickTimestampSec = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 256.inv()
        }
        9 -> {
          appInstallTimestampSec = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 512.inv()
        }
      }
    }
    reader.endObject()
    // 0xfffffc00 is every bit set except the low ten, so equality means all ten keys were present.
    // If only gclid is missing, bit 1 stays set, the mask is -1022, and the else branch runs.
    if (mask0 == 0xfffffc00.toInt()) {
      return EventUserData(
          deeplinkId = deeplinkId,
          gclid = gclid,
          utmSource = utmSource,
          utmMedium = utmMedium,
          utmCampaign = utmCampaign,
          utmTerm = utmTerm,
          utmContent = utmContent,
          rawReferrer = rawReferrer,
          referrerClickTimestampSec = referrerClickTimestampSec,
          appInstallTimestampSec = appInstallTimestampSec
      )
    } else {
      // This signature is Kotlin's defaults constructor: the ten fields, an int mask and a marker.
      // It applies the default for each field whose mask bit is set. The lookup happens once and
      // is then reused from constructorRef.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<EventUserData> =
          this.constructorRef ?: EventUserData::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Long::class.javaObjectType,
          Long::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the marker parameter.
      return localConstructor.newInstance(
          deeplinkId,
          gclid,
          utmSource,
          utmMedium,
          utmCampaign,
          utmTerm,
          utmContent,
          rawReferrer,
          referrerClickTimestampSec,
          appInstallTimestampSec,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: EventUserData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written as literals here, so renaming a JSON key means changing it here, in
    // options, and in the Json annotation.
    writer.beginObject()
    writer.name("deeplink_id")
    nullableStringAdapter.toJson(writer, value_.deeplinkId)
    writer.name("gclid")
    nullableStringAdapter.toJson(writer, value_.gclid)
    writer.name("utm_source")
    nullableStringAdapter.toJson(writer, value_.utmSource)
    writer.name("utm_medium")
    nullableStringAdapter.toJson(writer, value_.utmMedium)
    writer.name("utm_campaign")
    nullableStringAdapter.toJson(writer, value_.utmCampaign)
    writer.name("utm_term")
    nullableStringAdapter.toJson(writer, value_.utmTerm)
    writer.name("utm_content")
    nullableStringAdapter.toJson(writer, value_.utmContent)
    writer.name("raw_referrer")
    nullableStringAdapter.toJson(writer, value_.rawReferrer)
    writer.name("referrer_click_ts")
    nullableLongAdapter.toJson(writer, value_.referrerClickTimestampSec)
    writer.name("app_install_ts")
    nullableLongAdapter.toJson(writer, value_.appInstallTimestampSec)
    writer.endObject()
  }
}
