/*
 * Body of a new post; created_date may be left null.
 */
package com.gallador.journalthis.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreatePostRequest(
    @Json(name = "content") val content: String,
    @Json(name = "created_date") val createdDate: String? = null
)
