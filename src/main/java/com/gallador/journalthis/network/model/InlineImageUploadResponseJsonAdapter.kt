/*
 * Converts InlineImageUploadResponse to and from a JSON object with a single "url" key that may be
 * null. fromJson accepts a null or string url and skips unknown keys. It builds the object
 * directly when the key appeared, and otherwise through a cached synthetic defaults constructor
 * that supplies the default. toJson writes the url through the nullable adapter.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class InlineImageUploadResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InlineImageUploadResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("url")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "url")

    @Volatile
    private var constructorRef: Constructor<InlineImageUploadResponse>? = null

    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("InlineImageUploadResponse").append(')') }

    override fun fromJson(reader: JsonReader): InlineImageUploadResponse {
        var url: String? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // url
                    url = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even for a null value, so {"url":null} takes the direct
                    // path while {} takes the reflective one; both end with url null.
                    mask = mask and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equals 0xfffffffe only when the "url" key was present, with any value.
        if (mask == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return InlineImageUploadResponse(
                url = url
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<InlineImageUploadResponse> = this.constructorRef ?:
                InlineImageUploadResponse::class.java.getDeclaredConstructor(String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // With bit 0 still set, the passed null is replaced by the declared default.
            return localConstructor.newInstance(
                url,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: InlineImageUploadResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        // A null url goes through the nullable adapter; when the writer's serializeNulls is off,
        // Moshi drops the "url" name instead of writing null.
        nullableStringAdapter.toJson(writer, value_.url)
        writer.endObject()
    }
}
