/*
 * Backs CookieStore with the platform WebView CookieManager, flushing after every write so cookies
 * reach persistent storage.
 */
package com.gallador.journalthis.network

import android.webkit.CookieManager

class AndroidCookieStore : CookieStore {
    private val cookieManager by lazy { CookieManager.getInstance() }

    override fun get(url: String): String? = cookieManager.getCookie(url)

    override fun set(url: String, cookie: String) {
        cookieManager.setCookie(url, cookie)
        cookieManager.flush()
    }
}
