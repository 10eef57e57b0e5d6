/*
 * Reads and writes UTMParameters as a JSON object with nine snake_case keys, using Moshi. fromJson
 * matches each key against options and decodes the values with two shared nullable adapters, one
 * for strings and one for longs. It also records in a bit mask which keys appeared. If every key
 * is present, the plain constructor is used. Otherwise the Kotlin default-argument constructor is
 * looked up once by reflection, cached in constructorRef and given the mask. toJson writes all
 * nine keys in the same order as options.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class UTMParametersJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UTMParameters>() {
    /**
     * The position of each name is the index that selectName returns, and the when branches in
     * fromJson depend on it, so reordering or inserting a name here shifts the mapping of every
     * field.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "utm_source",
            "utm_medium",
            "utm_campaign",
            "utm_term",
            "utm_content",
            "gclid",
            "raw_referrer",
            "referrer_click_ts",
            "app_install_ts"
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "utmSource")

    /**
     * Uses the boxed Long class to match the nullable Long? values held for both timestamp fields.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "referrerClickTimestampSec")

    /**
     * Filled lazily the first time a parsed object lacks a key. Concurrent readers may both do the
     * lookup, and each stores an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<UTMParameters>? = null

    override fun toString(): String = "GeneratedJsonAdapter(UTMParameters)"

    /**
     * An explicit JSON null still clears the field's bit, so the result holds null instead of the
     * default. A repeated key overwrites the earlier value with the later one.
     */
    override fun fromJson(reader: JsonReader): UTMParameters {
        var utmSource: String? = null
        var utmMedium: String? = null
        var utmCampaign: String? = null
        var utmTerm: String? = null
        var utmContent: String? = null
        var gclid: String? = null
        var rawReferrer: String? = null
        var referrerClickTimestampSec: Long? = null
        var appInstallTimestampSec: Long? = null
        // A set bit marks a field that was absent and takes its default value
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for names outside options, and such a name and its value are
            // both skipped, so unknown keys do not stop parsing.
            when (reader.selectName(options)) {
                0 -> {
                    utmSource = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    utmMedium = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    utmCampaign = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    utmTerm = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    utmContent = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    gclid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    rawReferrer = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    referrerClickTimestampSec = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    appInstallTimestampSec = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -512 is 0xFFFFFE00, with all nine low bits cleared, which means every key appeared. If
        // only utm_term was missing, bit 0x8 stays set and mask0 is -504, so the else branch runs.
        return if (mask0 == -512) {
            UTMParameters(
                utmSource = utmSource,
                utmMedium = utmMedium,
                utmCampaign = utmCampaign,
                utmTerm = utmTerm,
                utmContent = utmContent,
                gclid = gclid,
                rawReferrer = rawReferrer,
                referrerClickTimestampSec = referrerClickTimestampSec,
                appInstallTimestampSec = appInstallTimestampSec
            )
        } else {
            var constructorRef: Constructor<UTMParameters>? = this.constructorRef
            if (constructorRef == null) {
                // The signature is the nine parameters plus the Int mask and the marker that
                // Kotlin adds to its default-argument constructor. newInstance passes null for the
                // marker.
                constructorRef =
                    UTMParameters::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            }
            constructorRef.newInstance(
                utmSource,
                utmMedium,
                utmCampaign,
                utmTerm,
                utmContent,
                gclid,
                rawReferrer,
                referrerClickTimestampSec,
                appInstallTimestampSec,
                mask0,
                null
            )
        }
    }

    /**
     * A null value is rejected up front rather than written. Null properties are passed to the
     * writer as JSON null, and the writer may drop them depending on its serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: UTMParameters?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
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
        writer.name("gclid")
        nullableStringAdapter.toJson(writer, value_.gclid)
        writer.name("raw_referrer")
        nullableStringAdapter.toJson(writer, value_.rawReferrer)
        writer.name("referrer_click_ts")
        nullableLongAdapter.toJson(writer, value_.referrerClickTimestampSec)
        writer.name("app_install_ts")
        nullableLongAdapter.toJson(writer, value_.appInstallTimestampSec)
        writer.endObject()
    }
}
