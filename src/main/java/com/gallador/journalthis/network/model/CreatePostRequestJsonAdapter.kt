/*
 * Converts CreatePostRequest to and from a JSON object with the keys "content" and "created_date".
 * fromJson reads the keys in any order into local variables and skips unknown keys. A bit mask
 * records whether the defaulted createdDate parameter was supplied. It then calls the normal
 * constructor, or else reflectively calls the synthetic defaults constructor, which is looked up
 * once and cached in constructorRef. toJson writes both keys in a fixed order.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

public class CreatePostRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CreatePostRequest>() {
    /**
     * The order here sets what selectName returns: 0 for "content", 1 for "created_date", -1 for
     * any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("content", "created_date")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
emptySet(), "content")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "createdDate")

    /**
     * Volatile so a constructor cached by one thread is seen by others; two threads racing on the
     * first lookup only repeat it.
     */
    @Volatile
    private var constructorRef: Constructor<CreatePostRequest>? = null

    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("CreatePostRequest").append(')') }

    override fun fromJson(reader: JsonReader): CreatePostRequest {
        var content: String? = null
        var createdDate: String? = null
        // Every bit set means every defaulted parameter is still unset; content has no bit because
        // it has no default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // content
                    val _result = stringAdapter.fromJson(reader)
                    if (_result == null) {
                        // An explicit JSON null for content fails here, while a missing content
                        // key fails later with missingProperty.
                        throw unexpectedNull("content", "content", reader)
                    }
                    content = _result
                }
                1 -> {
                    // createdDate
                    createdDate = nullableStringAdapter.fromJson(reader)
                    // Clears bit 1 (value 2): -1 and 0xfffffffd gives 0xfffffffd, which marks
                    // createdDate as supplied even when its value is null.
                    mask = mask and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Matches only when "created_date" appeared; content is required on both paths.
        if (mask == 0xfffffffd.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CreatePostRequest(
                content = content ?: throw missingProperty("content", "content", reader),
                createdDate = createdDate
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<CreatePostRequest> = this.constructorRef ?:
                CreatePostRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Any bit still set in the mask tells the constructor to use the default for that
            // parameter; the trailing null fills the marker argument.
            return localConstructor.newInstance(
                content ?: throw missingProperty("content", "content", reader),
                createdDate,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: CreatePostRequest?) {
        if (value_ == null) {
            // Nulls are rejected here, so callers that must write null need the nullSafe wrapper.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("content")
        stringAdapter.toJson(writer, value_.content)
        writer.name("created_date")
        nullableStringAdapter.toJson(writer, value_.createdDate)
        writer.endObject()
    }
}
