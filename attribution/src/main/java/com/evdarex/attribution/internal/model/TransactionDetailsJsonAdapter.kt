/*
 * Converts TransactionDetails to and from a JSON object with one numeric "value" key, passing the
 * number through a Moshi Double adapter. Reading skips unknown keys and throws when value is
 * missing or null; writing throws on a null object.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TransactionDetailsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TransactionDetails>() {
  private val options: JsonReader.Options = JsonReader.Options.of("value")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "value")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("TransactionDetails").append(')')
    }

  override fun fromJson(reader: JsonReader): TransactionDetails {
    var value__: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the matching index in options, so 0 means "value" and -1 means any
      // other name.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A repeated "value" key overwrites the earlier read, so the last occurrence wins.
          value__ = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
              reader)
        }
      }
    }
    reader.endObject()
    // An input of {} reaches here with value__ still null and throws missingProperty.
    return TransactionDetails(
      value = value__ ?: throw Util.missingProperty("value__", "value", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TransactionDetails?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("value")
    doubleAdapter.toJson(writer, value_.value)
    writer.endObject()
  }
}
