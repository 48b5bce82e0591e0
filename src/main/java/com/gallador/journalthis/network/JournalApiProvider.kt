/*
 * Hands out a JournalApiService bound to the given base URL.
 */
package com.gallador.journalthis.network

interface JournalApiProvider {
    fun service(baseUrl: String): JournalApiService
}
