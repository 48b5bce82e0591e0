/*
 * Reads and writes ApiErrorResponse as JSON in the manner of Moshi's generated adapters, matching
 * keys by index against a fixed option list. Decoding records which keys appeared in a bit mask.
 * When all three keys appeared, the primary constructor is called directly. Otherwise a reflective
 * constructor receives the mask, so Kotlin defaults fill the missing fields.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiErrorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ApiErrorResponse>() {
    private val options = JsonReader.Options.of("error", "detail", "retry_after")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType, emptySet(), "retryAfter"
    )

    @Volatile
    private var constructorRef: Constructor<ApiErrorResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ApiErrorResponse)"

    override fun fromJson(reader: JsonReader): ApiErrorResponse {
        reader.beginObject()
        var error: String? = null
        var detail: String? = null
        var retryAfter: Int? = null
        // Each bit cleared marks a field that was present in the JSON
        var mask = -1
        while (reader.hasNext()) {
            // Unknown keys return -1 and are skipped together with their value, so extra fields in
            // the body do not fail decoding.
            when (reader.selectName(options)) {
                0 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0001.inv()
                }
                1 -> {
                    detail = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0002.inv()
                }
                2 -> {
                    retryAfter = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x0004.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -1 with its low three bits cleared equals 0xFFFFFFF8, meaning error, detail and
        // retry_after all appeared. If only error is present, mask is 0xFFFFFFFE and decoding
        // takes the reflective path.
        if (mask == 0xFFFFFFF8.toInt()) {
            return ApiErrorResponse(error, detail, retryAfter)
        }
        // The synthetic constructor that applies defaults is looked up on first need and then
        // cached in constructorRef.
        val constructor = constructorRef ?: ApiErrorResponse::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            Int::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        return constructor.newInstance(error, detail, retryAfter, mask, null)
    }

    /**
     * Writes the three keys in fixed order; null values follow the writer's own null handling.
     */
    override fun toJson(writer: JsonWriter, value_: ApiErrorResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("detail")
        nullableStringAdapter.toJson(writer, value_.detail)
        writer.name("retry_after")
        nullableIntAdapter.toJson(writer, value_.retryAfter)
        writer.endObject()
    }
}
