/*
 * Decoded shape of an API error body; every field is optional and defaults to null when absent.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiErrorResponse(
    @Json(name = "error") val error: String? = null,
    @Json(name = "detail") val detail: String? = null,
    @Json(name = "retry_after") val retryAfter: Int? = null
)
