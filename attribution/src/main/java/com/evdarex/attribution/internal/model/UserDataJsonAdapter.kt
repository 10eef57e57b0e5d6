/*
 * Converts UserData to and from a JSON object with snake_case keys using Moshi. fromJson reads
 * each recognised key through one of two delegate adapters: one for nullable strings and one for
 * nullable string-to-string maps. It records in a bitmask which keys appeared, then builds the
 * object in one of two ways: the plain constructor when all fourteen keys were present, or a
 * reflective default-arguments constructor otherwise. That reflective constructor is cached in a
 * volatile field, and toJson writes the fourteen properties back under the same keys.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(kotlin.ExperimentalStdlibApi::class)
internal class UserDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UserData>() {
  /**
   * The position of each name here is the index that selectName returns and that the when branches
   * in fromJson match on, so reordering this list requires renumbering those branches and the mask
   * bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deeplink_id",
      "app_id", "redirection_url", "timestamp", "method", "url", "query_params", "path_params",
      "cookies", "install_id", "event_type", "date_day", "expires_at", "gclid")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "deeplinkId")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "queryParams")

  /**
   * This caches the reflective constructor lookup across calls. Two threads racing past the null
   * check each look it up and store an equivalent Constructor, so later reads reuse whichever was
   * stored.
   */
  @Volatile
  private var constructorRef: Constructor<UserData>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("UserData").append(')')
  }

  override fun fromJson(reader: JsonReader): UserData {
    var deeplinkId: String? = null
    var appId: String? = null
    var redirectionUrl: String? = null
    var timestamp: String? = null
    var method: String? = null
    var url: String? = null
    var queryParams: Map<String, String>? = null
    var pathParams: Map<String, String>? = null
    var cookies: Map<String, String>? = null
    var installId: String? = null
    var eventType: String? = null
    var dateDay: String? = null
    var expiresAt: String? = null
    var gclid: String? = null
    // All bits start set, and reading key n clears bit n, so a bit still set after the loop marks
    // a property whose constructor default should apply. For example, if only deeplink_id and
    // gclid arrive, bits 0 and 13 are cleared while bits 1 through 12 stay set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          deeplinkId = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the JSON value is null, so an explicit null replaces the
          // property's default instead of falling back to it.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          appId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          redirectionUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          timestamp = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          method = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          queryParams = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          pathParams = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          cookies = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          installId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          eventType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          dateDay = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          expiresAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          gclid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST")
    if (mask0 == 0xffffc000.toInt()) {
      return UserData(
        deeplinkId,
        appId,
        redirectionUrl,
        timestamp,
        method,
        url,
        queryParams,
        pathParams,
        cookies,
        installId,
        eventType,
        dateDay,
        expiresAt,
        gclid
      )
    } else {
      // This signature lists the fourteen property types followed by an Int mask and the
      // default-constructor marker, which is how Kotlin exposes a constructor that fills default
      // arguments. Primitive int is required here, not Integer, or the lookup fails.
      val localConstructor: Constructor<UserData> = this.constructorRef ?:
          UserData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Map::class.java, Map::class.java, Map::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask tells the constructor which arguments to ignore in favour of defaults, and the
      // trailing null fills the marker parameter.
      return localConstructor.newInstance(
          deeplinkId,
          appId,
          redirectionUrl,
          timestamp,
          method,
          url,
          queryParams,
          pathParams,
          cookies,
          installId,
          eventType,
          dateDay,
          expiresAt,
          gclid,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: UserData?) {
    // A null top-level value is rejected instead of being written as JSON null. Callers that need
    // null support must use the nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written in the same order as the options list, and null values are passed
    // to the delegate adapters. Whether those nulls appear in the output depends on the writer's
    // serializeNulls setting.
    writer.beginObject()
    writer.name("deeplink_id")
    nullableStringAdapter.toJson(writer, value_.deeplinkId)
    writer.name("app_id")
    nullableStringAdapter.toJson(writer, value_.appId)
    writer.name("redirection_url")
    nullableStringAdapter.toJson(writer, value_.redirectionUrl)
    writer.name("timestamp")
    nullableStringAdapter.toJson(writer, value_.timestamp)
    writer.name("method")
    nullableStringAdapter.toJson(writer, value_.method)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.name("query_params")
    nullableMapOfStringStringAdapter.toJson(writer, value_.queryParams)
    writer.name("path_params")
    nullableMapOfStringStringAdapter.toJson(writer, value_.pathParams)
    writer.name("cookies")
    nullableMapOfStringStringAdapter.toJson(writer, value_.cookies)
    writer.name("install_id")
    nullableStringAdapter.toJson(writer, value_.installId)
    writer.name("event_type")
    nullableStringAdapter.toJson(writer, value_.eventType)
    writer.name("date_day")
    nullableStringAdapter.toJson(writer, value_.dateDay)
    writer.name("expires_at")
    nullableStringAdapter.toJson(writer, value_.expiresAt)
    writer.name("gclid")
    nullableStringAdapter.toJson(writer, value_.gclid)
    writer.endObject()
  }
}
