/*
 * Works out whether the user is signed in. It first looks for a session cookie locally, and only
 * when one exists does it confirm with the server through the preferences endpoint. The
 * subscription fields in every result are copied from the stored sync state, so they don't depend
 * on the outcome of the auth check. The work runs on the IO dispatcher.
 */
package com.gallador.journalthis.auth

import com.gallador.journalthis.config.AppSettingsRepository
import com.gallador.journalthis.network.JournalApiProvider
import com.gallador.journalthis.sync.SyncStateStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val settingsRepository: AppSettingsRepository,
    private val apiClientFactory: JournalApiProvider,
    private val cookieInspector: SessionCookieInspector,
    private val syncStateStore: SyncStateStore,
) {
    suspend fun probe(): AuthSnapshot = withContext(Dispatchers.IO) {
        val baseUrl = settingsRepository.currentBaseUrl()
        val hasCookie = cookieInspector.hasSessionCookie(baseUrl)
        val syncState = syncStateStore.read()
        // With no session cookie, no network request is made, and the result is unauthenticated
        // with no error message.
        if (!hasCookie) {
            return@withContext AuthSnapshot(
                authenticated = false,
                hasSessionCookie = false,
                subscriptionBlocked = syncState.subscriptionBlocked,
                subscriptionDetail = syncState.detail,
            )
        }

        val service = apiClientFactory.service(baseUrl)
        // A thrown exception is turned into a failure and handled by getOrElse, while any HTTP
        // response, including error statuses, is mapped by its code.
        runCatching { service.getPreferences() }
            .map { value ->
                when (value.code()) {
                    200 -> AuthSnapshot(
                        authenticated = true,
                        hasSessionCookie = true,
                        subscriptionBlocked = syncState.subscriptionBlocked,
                        subscriptionDetail = syncState.detail,
                    )
                    // A 401 means the cookie exists but the server rejected it, so
                    // hasSessionCookie stays true.
                    401 -> AuthSnapshot(
                        authenticated = false,
                        hasSessionCookie = true,
                        subscriptionBlocked = syncState.subscriptionBlocked,
                        subscriptionDetail = syncState.detail,
                        error = "Session expired.",
                    )
                    else -> AuthSnapshot(
                        authenticated = false,
                        hasSessionCookie = true,
                        subscriptionBlocked = syncState.subscriptionBlocked,
                        subscriptionDetail = syncState.detail,
                        error = "Authentication check failed (HTTP ${value.code()}).",
                    )
                }
            }
            .getOrElse {
                // On a thrown exception its message becomes the error, or an empty string if the
                // message is null.
                AuthSnapshot(
                    authenticated = false,
                    hasSessionCookie = true,
                    subscriptionBlocked = syncState.subscriptionBlocked,
                    subscriptionDetail = syncState.detail,
                    error = it.message.orEmpty(),
                )
            }
    }
}
