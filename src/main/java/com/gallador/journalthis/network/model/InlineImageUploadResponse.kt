/*
 * A response body holding an optional url string.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class InlineImageUploadResponse(
  @Json(name = "url")
  public val url: String? = null,
)
