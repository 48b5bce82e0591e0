/*
 * A response body holding a Long id that defaults to 0 when absent.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class CreatePostResponse(
  @Json(name = "id")
  public val id: Long = 0L,
)
