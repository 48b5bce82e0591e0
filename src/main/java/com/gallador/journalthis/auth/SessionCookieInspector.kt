/*
 * Checks whether the cookie string stored for a URL contains a cookie whose name starts with the
 * session prefix. Blank or missing cookies return false.
 */
package com.gallador.journalthis.auth

import com.gallador.journalthis.network.CookieStore

class SessionCookieInspector(private val cookieStore: CookieStore) {

    fun hasSessionCookie(baseUrl: String): Boolean {
        val rawCookie = cookieStore.get(baseUrl).orEmpty()
        if (rawCookie.isBlank()) return false
        // For "a=1; mj_sess_x=2", the split gives "a=1" and " mj_sess_x=2". Trimming lets the
        // second part match.
        return rawCookie.split(';').any { part ->
            part.trim().startsWith(SESSION_COOKIE_PREFIX)
        }
    }

    companion object {
        private const val SESSION_COOKIE_PREFIX = "mj_sess_"
    }
}
