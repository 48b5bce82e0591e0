/*
 * Converts CsrfResponse to and from a JSON object with a single "token" key. fromJson records the
 * token and mask bit 0 only for a non-null value, and skips unknown keys. It then either calls the
 * constructor directly or uses the cached synthetic defaults constructor so that an absent token
 * takes its declared default. toJson writes the token.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

public class CsrfResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CsrfResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "token")

    @Volatile
    private var constructorRef: Constructor<CsrfResponse>? = null

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("CsrfResponse").append(')') }

    override fun fromJson(reader: JsonReader): CsrfResponse {
        // Stays null when the key is absent; the reflective path then passes this null, and the
        // set mask bit replaces it with the default.
        var token: String? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                // token
                    val _result = stringAdapter.fromJson(reader)
                    if (_result == null) {
                        // A JSON null token is rejected rather than replaced by the default.
                        throw unexpectedNull("token", "token", reader)
                    }
                    token = _result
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
        // The cast cannot fail here: the mask changes only after a non-null token has been
        // assigned.
        if (mask == 0xfffffffe.toInt()) {
        // All parameters with defaults are set, invoke the constructor directly
            return CsrfResponse(
                token = token as String
            )
        } else {
        // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<CsrfResponse> = this.constructorRef ?:
                CsrfResponse::class.java.getDeclaredConstructor(String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Called with token null and mask -1 when "token" never appeared, so the constructor's
            // default applies.
            return localConstructor.newInstance(
                token,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: CsrfResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        // The token is non-null here, so the writer always receives a JSON string.
        stringAdapter.toJson(writer, value_.token)
        writer.endObject()
    }
}
