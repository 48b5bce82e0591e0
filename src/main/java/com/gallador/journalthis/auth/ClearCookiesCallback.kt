/*
 * Bridges CookieManager's asynchronous removal callback to a suspended coroutine. It flushes
 * cookies, then resumes the waiting coroutine.
 */
package com.gallador.journalthis.auth

import android.webkit.CookieManager
import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ClearCookiesCallback(
    private val manager: CookieManager,
    private val continuation: CancellableContinuation<Unit>,
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        manager.flush()
        // Skips resuming when the coroutine was already cancelled or resumed.
        if (continuation.isActive) continuation.resume(Unit)
    }
}
