/*
 * Declares the journal API's Retrofit endpoints as suspend calls that return raw Response objects,
 * so callers check status and error bodies themselves. The two POST calls take a CSRF token as the
 * X-CSRF-Token header, and getCsrf returns a CsrfResponse.
 */
package com.gallador.journalthis.network

import com.gallador.journalthis.network.model.CreatePostRequest
import com.gallador.journalthis.network.model.CreatePostResponse
import com.gallador.journalthis.network.model.CsrfResponse
import com.gallador.journalthis.network.model.InlineImageUploadResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface JournalApiService {
    @GET("/api/csrf")
    suspend fun getCsrf(): Response<CsrfResponse>

    /**
     * The body is typed Unit, so only the status and headers reach the caller.
     */
    @GET("/api/preferences")
    suspend fun getPreferences(): Response<Unit>

    /**
     * Sent as multipart; the caller builds the image part.
     */
    @POST("/api/inline-images")
    @Multipart
    suspend fun uploadInlineImage(
        @Header("X-CSRF-Token") csrfToken: String,
        @Part image: MultipartBody.Part
    ): Response<InlineImageUploadResponse>

    @POST("/api/posts")
    suspend fun createPost(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body payload: CreatePostRequest
    ): Response<CreatePostResponse>
}
