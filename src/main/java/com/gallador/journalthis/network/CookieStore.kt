/*
 * Cookie strings stored and fetched per URL string.
 */
package com.gallador.journalthis.network

interface CookieStore {
    fun get(url: String): String?
    fun set(url: String, cookie: String)
}
