/*
 * Clears WebView cookies on the main thread, suspending until the asynchronous removal of all
 * cookies reports completion.
 */
package com.gallador.journalthis.auth

import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class SessionManager {
    suspend fun clearSessionCookies() {
        withContext(Dispatchers.Main) {
            val manager = CookieManager.getInstance()
            // Waits until the asynchronous removal has finished.
            suspendCancellableCoroutine<Unit> { continuation ->
                manager.removeAllCookies(ClearCookiesCallback(manager, continuation))
            }
            // Runs only after full removal has finished. It also clears session cookies without
            // waiting for a callback, then flushes the store to persistent storage.
            manager.removeSessionCookies(null)
            manager.flush()
        }
    }
}
