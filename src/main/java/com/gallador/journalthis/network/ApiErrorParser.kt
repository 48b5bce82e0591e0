/*
 * Turns a failed Retrofit response into a readable message and an optional retry delay. Both
 * methods decode the error body as ApiErrorResponse with one shared Moshi adapter, and both fall
 * back when the body is blank or malformed.
 */
package com.gallador.journalthis.network

import com.gallador.journalthis.network.model.ApiErrorResponse
import com.squareup.moshi.Moshi
import retrofit2.Response

object ApiErrorParser {
    private val moshi = Moshi.Builder().build()
    private val adapter = moshi.adapter(ApiErrorResponse::class.java)

    fun parseMessage(response: Response<*>): String {
        // peek reads the body without consuming it, so parseRetryAfter can read it too.
        val raw = response.errorBody()?.source()?.peek()?.readUtf8().orEmpty()
        // An empty or blank body falls back to the status code alone, e.g. "HTTP 503".
        if (raw.isBlank()) {
            return "HTTP ${response.code()}"
        }
        // Malformed JSON yields null here instead of throwing, so the else branch below returns
        // the raw text cut to 240 characters.
        val parsed = runCatching { adapter.fromJson(raw) }.getOrNull()
        val primary = parsed?.error?.trim().orEmpty()
        val detail = parsed?.detail?.trim().orEmpty()
        return when {
            // For example, error "Rate limited" with detail "try later" gives "Rate limited (try
            // later)".
            primary.isNotEmpty() && detail.isNotEmpty() -> "$primary ($detail)"
            primary.isNotEmpty() -> primary
            detail.isNotEmpty() -> detail
            else -> raw.take(240)
        }
    }

    fun parseRetryAfter(response: Response<*>): Int? {
        val headerValue = response.headers()["Retry-After"]?.trim().orEmpty()
        val fromHeader = headerValue.toIntOrNull()
        // A header that is missing, not numeric (such as an HTTP date), zero or negative falls
        // through to the body's retry_after field.
        if (fromHeader != null && fromHeader > 0) {
            return fromHeader
        }

        val raw = response.errorBody()?.source()?.peek()?.readUtf8().orEmpty()
        if (raw.isBlank()) {
            return null
        }
        val parsed = runCatching { adapter.fromJson(raw) }.getOrNull()
        val seconds = parsed?.retryAfter ?: return null
        return seconds.takeIf { it > 0 }
    }
}
