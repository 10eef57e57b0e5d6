/*
 * Converts RemoteConfig to and from a JSON object. fromJson reads keys in any order, skips unknown
 * ones, and tracks in a bitmask which defaulted properties were seen. app_id must be present and
 * non-null; enabled may be absent but never null. When every optional key is present it calls the
 * constructor directly; otherwise it uses a cached reflective constructor that applies the
 * declared defaults. The nested parameter_encryption object is decoded by the adapter Moshi
 * supplies for ParameterEncryptionConfig.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class RemoteConfigJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("app_id", "enabled", "match_url",
            "install_retry_window_seconds", "parameter_encryption")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "appId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "enabled")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "matchUrl")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "installRetryWindowSeconds")

    private val nullableParameterEncryptionConfigAdapter: JsonAdapter<ParameterEncryptionConfig?> =
            moshi.adapter(ParameterEncryptionConfig::class.java, emptySet(), "parameterEncryption")

    @Volatile
    private var constructorRef: Constructor<RemoteConfig>? = null

    /**
     * 34 is the exact length: 21 for the prefix, 12 for the class name and one for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(34) { append("GeneratedJsonAdapter(").append("RemoteConfig").append(')') }

    override fun fromJson(reader: JsonReader): RemoteConfig {
        var appId: String? = null
        // false is only a placeholder. If the key never appears, bit 1 stays set and the defaults
        // constructor substitutes the declared default of true.
        var enabled: Boolean? = false
        var matchUrl: String? = null
        var installRetryWindowSeconds: Int? = null
        var parameterEncryption: ParameterEncryptionConfig? = null
        // app_id has no default, so bit 0 is never cleared. Bits 1 to 4 track enabled, match_url,
        // install_retry_window_seconds and parameter_encryption.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for app_id fails here with unexpectedNull. A missing
                    // key is caught only after the object ends.
                    appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId",
                            "app_id", reader)
                }
                1 -> {
                    enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
                            "enabled", reader)
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    matchUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (4.inv())
                }
                3 -> {
                    installRetryWindowSeconds = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (8.inv())
                }
                4 -> {
                    parameterEncryption = nullableParameterEncryptionConfigAdapter.fromJson(reader)
                    mask0 = mask0 and (0x10.inv())
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -31 is -1 with bits 1 to 4 (0x1E) cleared. It means all four optional keys were read and
        // bit 0 remains set. enabled was also read non-null, so the !! below holds.
        if (mask0 == -31) {
            return RemoteConfig(
                appId = appId ?: throw Util.missingProperty("appId", "app_id", reader),
                enabled = enabled!!,
                matchUrl = matchUrl,
                installRetryWindowSeconds = installRetryWindowSeconds,
                parameterEncryption = parameterEncryption
            )
        } else {
            // The parameter types list the five properties, then the int mask and the marker. The
            // constructor is looked up once and reused.
            val localConstructor: Constructor<RemoteConfig> = this.constructorRef ?:
                    RemoteConfig::class.java.getDeclaredConstructor(String::class.java,
                    Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaObjectType,
                    ParameterEncryptionConfig::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // For {"app_id":"x"} the mask stays -1, so all four optional properties take their
            // defaults whatever placeholder values are passed.
            return localConstructor.newInstance(
                appId ?: throw Util.missingProperty("appId", "app_id", reader),
                enabled,
                matchUrl,
                installRetryWindowSeconds,
                parameterEncryption,
                mask0,
                null
            )
        }
    }

    /**
     * Writes all five keys in declaration order. A null value throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("app_id")
        stringAdapter.toJson(writer, value_.appId)
        writer.name("enabled")
        booleanAdapter.toJson(writer, value_.enabled)
        writer.name("match_url")
        nullableStringAdapter.toJson(writer, value_.matchUrl)
        writer.name("install_retry_window_seconds")
        nullableIntAdapter.toJson(writer, value_.installRetryWindowSeconds)
        writer.name("parameter_encryption")
        nullableParameterEncryptionConfigAdapter.toJson(writer, value_.parameterEncryption)
        writer.endObject()
    }
}
