/*
 * A response body holding a token string that defaults to empty.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class CsrfResponse(
  @Json(name = "token")
  public val token: String = "",
)
