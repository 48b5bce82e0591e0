/*
 * Connects OkHttp's cookie handling to a CookieStore, so HTTP requests share cookies with whatever
 * the store wraps. Responses write each cookie's string form to the store under the request URL.
 * Requests read back the store's header-style "name=value; ..." string and rebuild Cookie objects
 * from it through parseCookieHeader.
 */
package com.gallador.journalthis.network

import java.net.HttpCookie
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class WebViewCookieJar(
    private val cookieStore: CookieStore
) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // With nothing to save, the store is left untouched.
        if (cookies.isEmpty()) {
            return
        }
        val urlString = url.toString()
        cookies.forEach { cookie ->
            cookieStore.set(urlString, cookie.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val raw = cookieStore.get(url.toString()).orEmpty()
        if (raw.isBlank()) {
            return emptyList()
        }
        return parseCookieHeader(raw, url)
    }

    companion object {
        /**
         * Every rebuilt cookie is scoped to the request host and defaults to path "/", since the
         * header string carries no domain or expiry. For example, "a=1; b=2" yields two cookies
         * for that host.
         */
        fun parseCookieHeader(rawHeader: String, url: HttpUrl): List<Cookie> {
            if (rawHeader.isBlank()) {
                return emptyList()
            }

            // Splitting first gives each HttpCookie.parse call a single pair; a pair it refuses, such
            // as a value-only cookie, is skipped.
            return rawHeader
                .split(';')
                .asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toList()
                .flatMap { pair ->
                    runCatching { HttpCookie.parse(pair) }.getOrDefault(emptyList()).mapNotNull { parsed ->
                        val builder = Cookie.Builder()
                            .name(parsed.name)
                            .value(parsed.value)
                            .domain(url.host)
                            .path(parsed.path ?: "/")

                        if (parsed.secure) {
                            builder.secure()
                        }
                        if (parsed.isHttpOnly) {
                            builder.httpOnly()
                        }

                        builder.build()
                    }
                }
        }
    }
}
