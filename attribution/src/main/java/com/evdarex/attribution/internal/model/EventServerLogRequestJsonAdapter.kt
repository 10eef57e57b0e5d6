/*
 * Converts between JSON objects with snake_case keys and EventServerLogRequest values using Moshi.
 * Reading walks the object once and matches each key against the options table to pick a delegate
 * adapter. It then builds the result either through the primary constructor or, when some
 * defaulted keys were absent, through a reflected defaults constructor that is looked up once and
 * cached. Writing emits every property in a fixed key order. The delegate adapters are created
 * once from the supplied Moshi and shared by both directions.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class EventServerLogRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EventServerLogRequest>() {
  /**
   * The position of each name here is the index that selectName returns in fromJson, so adding,
   * removing or reordering keys means renumbering the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("event_id", "event_name",
      "event_type", "trigger_type", "appstack_id", "app_id", "custom_parameters",
      "transaction_details", "sdk_version", "device_model", "gaid", "app_set_id",
      "app_set_id_scope", "customer_user_id", "user_data", "wrapper_version")

  /**
   * Used for the non-null properties, so a JSON null for any of them makes fromJson throw instead
   * of storing null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "eventId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "eventName")

  /**
   * Reads custom_parameters as a map whose values are whatever Moshi's adapter for Any produces.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customParameters")

  private val nullableTransactionDetailsAdapter: JsonAdapter<TransactionDetails?> =
      moshi.adapter(TransactionDetails::class.java, emptySet(), "transactionDetails")

  private val nullableEventUserDataAdapter: JsonAdapter<EventUserData?> =
      moshi.adapter(EventUserData::class.java, emptySet(), "userData")

  /**
   * Cached reflective constructor; two threads racing on first use each look up the same
   * constructor, and the last write simply wins.
   */
  @Volatile
  private var constructorRef: Constructor<EventServerLogRequest>? = null

  /**
   * The capacity of 43 is exactly 21 characters of prefix, 21 of class name and 1 for the closing
   * parenthesis.
   */
  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("EventServerLogRequest").append(')')
  }

  public override fun fromJson(reader: JsonReader): EventServerLogRequest {
    var eventId: String? = null
    var eventName: String? = null
    var eventType: String? = null
    var triggerType: String? = null
    var appstackId: String? = null
    var appId: String? = null
    var customParameters: Map<String, Any>? = null
    var transactionDetails: TransactionDetails? = null
    var sdkVersion: String? = null
    var deviceModel: String? = null
    var gaid: String? = null
    var appSetId: String? = null
    var appSetIdScope: String? = null
    var customerUserId: String? = null
    var userData: EventUserData? = null
    var wrapperVersion: String? = null
    // Starts with all bits set; each defaulted property that is present clears its bit, and set
    // bits tell the defaults constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Because this switches on key position, a key repeated in the input overwrites the earlier
      // value.
      when (reader.selectName(options)) {
        // A required key whose value is JSON null fails here with the Kotlin and JSON names,
        // before the rest of the object is read.
        0 -> {
          eventId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventId",
              "event_id", reader)
        }
        // eventName has no mask bit, so when the key is absent it is passed as null rather than a
        // default.
        1 -> eventName = nullableStringAdapter.fromJson(reader)
        2 -> {
          eventType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventType",
              "event_type", reader)
        }
        3 -> {
          triggerType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("triggerType",
              "trigger_type", reader)
        }
        4 -> {
          appstackId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appstackId",
              "appstack_id", reader)
        }
        5 -> {
          appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId", "app_id",
              reader)
        }
        // Clearing bit 6 (0x40) marks custom_parameters as supplied, even when its value is null,
        // so an explicit null overrides the default.
        6 -> {
          customParameters = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          transactionDetails = nullableTransactionDetailsAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          sdkVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkVersion",
              "sdk_version", reader)
        }
        9 -> {
          deviceModel = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceModel",
              "device_model", reader)
        }
        10 -> {
          gaid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          appSetId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          appSetIdScope = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          customerUserId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2000.inv()
        }
        14 -> {
          userData = nullableEventUserDataAdapter.fromJson(reader)
          mask0 = mask0 and 0x4000.inv()
        }
        15 -> {
          wrapperVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Required keys that never appeared are reported only after the whole object has been
    // consumed.
    reader.endObject()
    // 0xffff033f has bits 6, 7 and 10 to 15 cleared, so it is reached only when all eight
    // defaulted keys were present; for example, omitting gaid leaves bit 10 set and falls through
    // to the reflective path.
    if (mask0 == 0xffff033f.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return EventServerLogRequest(
        eventId = eventId ?: throw Util.missingProperty("eventId", "event_id", reader),
        eventName = eventName,
        eventType = eventType ?: throw Util.missingProperty("eventType", "event_type", reader),
        triggerType = triggerType ?: throw Util.missingProperty("triggerType", "trigger_type",
            reader),
        appstackId = appstackId ?: throw Util.missingProperty("appstackId", "appstack_id", reader),
        appId = appId ?: throw Util.missingProperty("appId", "app_id", reader),
        customParameters = customParameters,
        transactionDetails = transactionDetails,
        sdkVersion = sdkVersion ?: throw Util.missingProperty("sdkVersion", "sdk_version", reader),
        deviceModel = deviceModel ?: throw Util.missingProperty("deviceModel", "device_model",
            reader),
        gaid = gaid,
        appSetId = appSetId,
        appSetIdScope = appSetIdScope,
        customerUserId = customerUserId,
        userData = userData,
        wrapperVersion = wrapperVersion
      )
    }
    @Suppress("UNCHECKED_CAST")
    var localConstructorRef = this.constructorRef
    if (localConstructorRef == null) {
      // Takes the sixteen property types followed by the int mask and the marker type, the
      // parameter list of the defaults constructor that Kotlin generates for this class.
      localConstructorRef = EventServerLogRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Map::class.java, TransactionDetails::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, EventUserData::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructorRef
    }
    // Arguments must follow the constructor's parameter order exactly, ending with the mask and a
    // null marker.
    return localConstructorRef.newInstance(
        eventId ?: throw Util.missingProperty("eventId", "event_id", reader),
        eventName,
        eventType ?: throw Util.missingProperty("eventType", "event_type", reader),
        triggerType ?: throw Util.missingProperty("triggerType", "trigger_type", reader),
        appstackId ?: throw Util.missingProperty("appstackId", "appstack_id", reader),
        appId ?: throw Util.missingProperty("appId", "app_id", reader),
        customParameters,
        transactionDetails,
        sdkVersion ?: throw Util.missingProperty("sdkVersion", "sdk_version", reader),
        deviceModel ?: throw Util.missingProperty("deviceModel", "device_model", reader),
        gaid,
        appSetId,
        appSetIdScope,
        customerUserId,
        userData,
        wrapperVersion,
        mask0,
        /* DefaultConstructorMarker */ null
    )
  }

  /**
   * Keys are written in the same order as the options table. Whether null values appear depends on
   * the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: EventServerLogRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("event_id")
    stringAdapter.toJson(writer, value_.eventId)
    writer.name("event_name")
    nullableStringAdapter.toJson(writer, value_.eventName)
    writer.name("event_type")
    stringAdapter.toJson(writer, value_.eventType)
    writer.name("trigger_type")
    stringAdapter.toJson(writer, value_.triggerType)
    writer.name("appstack_id")
    stringAdapter.toJson(writer, value_.appstackId)
    writer.name("app_id")
    stringAdapter.toJson(writer, value_.appId)
    writer.name("custom_parameters")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.customParameters)
    writer.name("transaction_details")
    nullableTransactionDetailsAdapter.toJson(writer, value_.transactionDetails)
    writer.name("sdk_version")
    stringAdapter.toJson(writer, value_.sdkVersion)
    writer.name("device_model")
    stringAdapter.toJson(writer, value_.deviceModel)
    writer.name("gaid")
    nullableStringAdapter.toJson(writer, value_.gaid)
    writer.name("app_set_id")
    nullableStringAdapter.toJson(writer, value_.appSetId)
    writer.name("app_set_id_scope")
    nullableStringAdapter.toJson(writer, value_.appSetIdScope)
    writer.name("customer_user_id")
    nullableStringAdapter.toJson(writer, value_.customerUserId)
    writer.name("user_data")
    nullableEventUserDataAdapter.toJson(writer, value_.userData)
    writer.name("wrapper_version")
    nullableStringAdapter.toJson(writer, value_.wrapperVersion)
    writer.endObject()
  }
}
