/*
 * Provides helpers shared by the tests: the running Application, a blocking snapshot of the
 * queue's first emission, and a sign-in that copies the stub's session cookies into the WebView
 * CookieManager.
 */
package com.gallador.journalthis

import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.gallador.journalthis.data.PendingVoiceEntry
import journalservice.JournalServiceStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

val app: JournalThisApplication get() = ApplicationProvider.getApplicationContext()

fun queued(): List<PendingVoiceEntry> = runBlocking { app.appContainer.queueRepository.observeQueue().first() }

/** Posts the stand-in's login form, as its page does, and keeps the session cookie where the WebView would. */
fun JournalServiceStub.signIn() {
    val form = FormBody.Builder().add("email", email).add("password", password).build()
    val request = Request.Builder().url("$baseUrl/login").post(form).build()
    // Redirects are turned off so the Set-Cookie headers are read from the login response itself
    // rather than from the page it redirects to.
    OkHttpClient.Builder().followRedirects(false).build().newCall(request).execute().use { response ->
        response.headers("Set-Cookie").forEach { CookieManager.getInstance().setCookie(baseUrl, it) }
    }
}
