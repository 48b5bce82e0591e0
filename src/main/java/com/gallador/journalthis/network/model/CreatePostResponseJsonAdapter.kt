/*
 * Converts CreatePostResponse to and from a JSON object with a single "id" key. fromJson starts id
 * at 0 and skips unknown keys. If "id" was read, it clears mask bit 0 and builds the object
 * directly. Without "id", it passes the mask to a cached synthetic defaults constructor, which
 * applies the declared default. toJson always writes the id.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

public class CreatePostResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CreatePostResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<CreatePostResponse>? = null

    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("CreatePostResponse").append(')') }

    override fun fromJson(reader: JsonReader): CreatePostResponse {
        // Starts at 0 rather than null, so the reflective path always has a value to box for the
        // primitive long parameter.
        var id: Long? = 0L
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // id
                    val _result = longAdapter.fromJson(reader)
                    if (_result == null) {
                        // A present but null "id" is an error; only a missing key falls back to
                        // the default.
                        throw unexpectedNull("id", "id", reader)
                    }
                    id = _result
                    // Clears bit 0: -1 and 0xfffffffe gives 0xfffffffe, the value the check after
                    // the loop looks for.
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
        if (mask == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CreatePostResponse(
                id = id ?: 0L
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<CreatePostResponse> = this.constructorRef ?:
                CreatePostResponse::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Bit 0 is still set here, so the constructor ignores the passed 0 and uses the
            // declared default of id.
            return localConstructor.newInstance(
                id,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: CreatePostResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // The primitive id is written as a JSON number every time.
        longAdapter.toJson(writer, value_.id)
        writer.endObject()
    }
}
