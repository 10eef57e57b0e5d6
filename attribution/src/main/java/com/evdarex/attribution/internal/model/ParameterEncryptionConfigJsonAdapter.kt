/*
 * Converts ParameterEncryptionConfig to and from a JSON object with snake_case keys. fromJson
 * matches each key against a fixed name list, decodes its value through a nullable adapter and
 * clears one mask bit per property seen. The mask then picks either the plain constructor or a
 * reflective defaults constructor cached in constructorRef. toJson writes all six keys in a fixed
 * order.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ParameterEncryptionConfigJsonAdapter(moshi: Moshi) :
        JsonAdapter<ParameterEncryptionConfig>() {
    /**
     * selectName returns the index of the matched name in this list, so this order must match the
     * when branches in fromJson. A name not listed yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("version", "algorithm", "info",
            "key_id", "public_key", "plaintext_keys")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "version")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "algorithm")

    private val nullableListOfNullableStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), 
            emptySet(), "plaintextKeys")

    /**
     * Looked up on the first parse that lacks a key and reused after that. If two threads race
     * here, both look up the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<ParameterEncryptionConfig>? = null

    /**
     * 47 is the exact length: 21 characters of prefix, 25 of class name and one closing
     * parenthesis.
     */
    override fun toString(): String = buildString(47) { append("GeneratedJsonAdapter(").append("ParameterEncryptionConfig").append(')') }

    override fun fromJson(reader: JsonReader): ParameterEncryptionConfig {
        var version: Int? = null
        var algorithm: String? = null
        var info: String? = null
        var keyId: String? = null
        var publicKey: String? = null
        var plaintextKeys: List<String>? = null
        // Every bit starts set, and reading option n clears bit n: version clears 1, algorithm 2,
        // up to plaintext_keys 0x20. A key holding JSON null still clears its bit and stores null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    version = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    algorithm = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    info = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (4.inv())
                }
                3 -> {
                    keyId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (8.inv())
                }
                4 -> {
                    publicKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x10.inv())
                }
                5 -> {
                    plaintextKeys = nullableListOfNullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x20.inv())
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing all six low bits (0x3F) from -1 gives -64, which means every key was present
        // and no default applies.
        if (mask0 == -64) {
            return ParameterEncryptionConfig(version, algorithm, info, keyId, publicKey,
                    plaintextKeys)
        } else {
            // A missing key leaves its bit set. This constructor takes the six values, the mask
            // and a marker. It uses the class's default for each property whose bit is still set
            // and ignores the null passed in its place.
            val localConstructor: Constructor<ParameterEncryptionConfig> = this.constructorRef ?:
                    ParameterEncryptionConfig::class.java.getDeclaredConstructor(Int::class.javaObjectType,
                    String::class.java, String::class.java, String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            return localConstructor.newInstance(version, algorithm, info, keyId, publicKey,
                    plaintextKeys, mask0, null)
        }
    }

    /**
     * Null properties are handed to their adapters and appear in the output only if the writer
     * serializes nulls.
     */
    override fun toJson(writer: JsonWriter, value_: ParameterEncryptionConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        nullableIntAdapter.toJson(writer, value_.version)
        writer.name("algorithm")
        nullableStringAdapter.toJson(writer, value_.algorithm)
        writer.name("info")
        nullableStringAdapter.toJson(writer, value_.info)
        writer.name("key_id")
        nullableStringAdapter.toJson(writer, value_.keyId)
        writer.name("public_key")
        nullableStringAdapter.toJson(writer, value_.publicKey)
        writer.name("plaintext_keys")
        nullableListOfNullableStringAdapter.toJson(writer, value_.plaintextKeys)
        writer.endObject()
    }
}
