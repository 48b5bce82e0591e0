/*
 * Unit tests, with no Android runtime, for the rules the jobs depend on: reading service errors
 * and retry hints, turning cookie headers into cookies, finding the session cookie, normalising
 * settings, building post payloads, the backoff curve, and the defaults in the generated JSON
 * adapters.
 */
package com.gallador.journalthis.network

import com.gallador.journalthis.auth.SessionCookieInspector
import com.gallador.journalthis.config.AppSettingsRepository.Companion.normalizeBaseUrl
import com.gallador.journalthis.config.AppSettingsRepository.Companion.normalizeSpeechLanguageTag
import com.gallador.journalthis.network.model.ApiErrorResponse
import com.gallador.journalthis.network.model.CreatePostRequest
import com.gallador.journalthis.network.model.CreatePostResponse
import com.gallador.journalthis.network.model.CsrfResponse
import com.gallador.journalthis.network.model.InlineImageUploadResponse
import com.gallador.journalthis.sync.SyncBackoffPolicy
import com.gallador.journalthis.sync.VoicePostPayloadBuilder
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

/** The plain rules that the jobs rest on: parsing, normalising and building requests. */
class RulesTest {
    /**
     * Builds a failed Retrofit response with a chosen status code, body and header pairs, as the
     * API would return it.
     */
    private fun error(code: Int, body: String, vararg headers: String): Response<Unit> =
        Response.error(body.toResponseBody(), okhttp3.Response.Builder()
            .request(okhttp3.Request.Builder().url("http://h/").build()).protocol(okhttp3.Protocol.HTTP_1_1)
            .code(code).message("m").headers(headersOf(*headers)).build())

    @Test
    fun apiErrorMessagesCombineErrorAndDetailOrFallBack() {
        // Error and detail combine as "error (detail)". A detail alone is trimmed, a blank body
        // falls back to "HTTP" and the code, and a long body is cut to 240 characters.
        assertEquals("Denied (No plan)", ApiErrorParser.parseMessage(error(402, """{"error":"Denied","detail":"No plan"}""")))
        assertEquals("No plan", ApiErrorParser.parseMessage(error(402, """{"detail":" No plan "}""")))
        assertEquals("HTTP 500", ApiErrorParser.parseMessage(error(500, " ")))
        assertEquals("x".repeat(240), ApiErrorParser.parseMessage(error(500, "x".repeat(300))))
    }

    @Test
    fun retryAfterComesFromHeaderSecondsThenBody() {
        // A Retry-After header given in seconds wins. A date-form header falls through to the
        // body's retry_after, and zero in both places gives null.
        assertEquals(30, ApiErrorParser.parseRetryAfter(error(429, "", "Retry-After", "30")))
        assertEquals(12, ApiErrorParser.parseRetryAfter(error(429, """{"retry_after":12}""", "Retry-After", "Wed, 21 Oct 2026 07:28:00 GMT")))
        assertNull(ApiErrorParser.parseRetryAfter(error(429, """{"retry_after":0}""", "Retry-After", "0")))
    }

    @Test
    fun cookieHeaderBecomesHostCookies() {
        // The bare "consent" token without a value is dropped and stray spaces are trimmed. Each
        // cookie gets the URL's host and path "/" whatever the URL's own path is.
        val cookies = WebViewCookieJar.parseCookieHeader("a=1; consent; mj_sess_x=abc ;", "https://journal.example/api".toHttpUrl())
        assertEquals(listOf("a" to "1", "mj_sess_x" to "abc"), cookies.map { it.name to it.value })
        assertTrue(cookies.all { it.domain == "journal.example" && it.path == "/" })
    }

    @Test
    fun sessionCookieIsFoundByItsPrefixOnly() {
        // The cookie store is replaced by one that returns a fixed raw header, so only the prefix
        // rule is tested.
        fun inspect(raw: String?) = SessionCookieInspector(object : CookieStore {
            override fun get(url: String) = raw
            override fun set(url: String, cookie: String) = Unit
        }).hasSessionCookie("https://journal.example")
        assertTrue(inspect("theme=dark; mj_sess_abc=1"))
        // The prefix must start a cookie name, so a name with the prefix inside it does not match.
        assertFalse(inspect("theme=dark; xmj_sess_abc=1"))
        assertFalse(inspect(null))
    }

    @Test
    fun settingsValuesAreNormalised() {
        // A bare host gets https and loses its path.
        assertEquals("https://journal.example", normalizeBaseUrl(" journal.example/path "))
        assertEquals("http://127.0.0.1:8080", normalizeBaseUrl("http://127.0.0.1:8080/"))
        assertNull(normalizeBaseUrl("ftp://journal.example"))
        assertNull(normalizeBaseUrl(""))
        // Underscores become hyphens and the region is uppercased. A blank tag normalises to
        // empty, which means automatic, and an invalid tag normalises to null.
        assertEquals("en-US", normalizeSpeechLanguageTag("en_us"))
        assertEquals("", normalizeSpeechLanguageTag("  "))
        assertNull(normalizeSpeechLanguageTag("!!"))
    }

    @Test
    fun postPayloadIsTrimmedAndKeepsOnlyIsoDates() {
        // Content and date are both trimmed, a date not in ISO form is dropped, and blank content
        // throws, which SyncEngine treats as a permanent failure.
        assertEquals(CreatePostRequest("note", "2026-01-02"), VoicePostPayloadBuilder.build(" note ", " 2026-01-02 "))
        assertNull(VoicePostPayloadBuilder.build("note", "02.01.2026").createdDate)
        assertThrows(IllegalArgumentException::class.java) { VoicePostPayloadBuilder.build("  ") }
    }

    @Test
    fun backoffDoublesFromTwentySecondsUpToSixHours() {
        // The delay is 20 000 ms doubled per retry: 20 000 × 2^10 = 20 480 000. At 11 retries, 40
        // 960 000 is capped to 21 600 000, which is six hours.
        assertEquals(20_000L, SyncBackoffPolicy.retryDelayMillis(0))
        assertEquals(20_480_000L, SyncBackoffPolicy.retryDelayMillis(10))
        assertEquals(21_600_000L, SyncBackoffPolicy.retryDelayMillis(11))
    }

    @Test
    fun jsonAdaptersApplyDefaultsAndRejectExplicitNulls() {
        // A missing token defaults to empty but an explicit null is rejected. Unknown fields are
        // ignored, a null url is allowed, and a null created_date is left out when writing JSON.
        val moshi = Moshi.Builder().build()
        assertEquals("", moshi.adapter(CsrfResponse::class.java).fromJson("{}")!!.token)
        assertThrows(JsonDataException::class.java) { moshi.adapter(CsrfResponse::class.java).fromJson("""{"token":null}""") }
        assertEquals(0L, moshi.adapter(CreatePostResponse::class.java).fromJson("""{"other":1}""")!!.id)
        assertNull(moshi.adapter(InlineImageUploadResponse::class.java).fromJson("""{"url":null}""")!!.url)
        assertEquals(ApiErrorResponse("e", null, 5), moshi.adapter(ApiErrorResponse::class.java).fromJson("""{"error":"e","retry_after":5}"""))
        assertEquals("""{"content":"c"}""", moshi.adapter(CreatePostRequest::class.java).toJson(CreatePostRequest("c")))
        assertEquals(CreatePostRequest("c", null), moshi.adapter(CreatePostRequest::class.java).fromJson("""{"content":"c","created_date":null}"""))
    }
}
