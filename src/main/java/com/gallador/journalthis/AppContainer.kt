/*
 * Builds the app's shared objects once from the application context and exposes them as fields.
 * Properties without an initializer are filled in the init block, which runs after the initialized
 * properties above it. The same cookie store instance backs both the cookie jar given to the API
 * client factory and the session cookie inspector used by the auth repository. As a result, the
 * auth check reads the same cookies the HTTP client sends.
 */
package com.gallador.journalthis

import android.content.Context
import android.webkit.CookieManager
import androidx.room.Room
import com.gallador.journalthis.auth.AuthRepository
import com.gallador.journalthis.auth.SessionCookieInspector
import com.gallador.journalthis.config.AppSettingsRepository
import com.gallador.journalthis.data.AppDatabase
import com.gallador.journalthis.data.PendingVoiceEntryRepository
import com.gallador.journalthis.network.AndroidCookieStore
import com.gallador.journalthis.network.ApiClientFactory
import com.gallador.journalthis.network.WebViewCookieJar
import com.gallador.journalthis.sync.SyncEngine
import com.gallador.journalthis.sync.SyncScheduler
import com.gallador.journalthis.sync.SyncStateStore

class AppContainer(context: Context) {
    /**
     * Holding the application context rather than the caller's context keeps a short-lived
     * Activity from being retained by these long-lived objects.
     */
    private val appContext = context.applicationContext

    val settingsRepository = AppSettingsRepository(appContext)
    val syncStateStore = SyncStateStore(appContext)
    val cookieStore = AndroidCookieStore()
    val cookieJar = WebViewCookieJar(cookieStore)
    val apiClientFactory = ApiClientFactory(cookieJar, false)
    val queueRepository: PendingVoiceEntryRepository
    val authRepository: AuthRepository
    val syncEngine: SyncEngine
    val syncScheduler = SyncScheduler(appContext)

    init {
        // Room applies the 1-to-2 migration when it can. For any other version change with no
        // registered path, it drops and recreates the database, which loses queued voice entries.
        val database = Room.databaseBuilder(
            appContext,
            AppDatabase::class.java,
            "journal_this.db",
        )
            .addMigrations(AppDatabase.MIGRATION_1_2)
            .fallbackToDestructiveMigration()
            .build()
        queueRepository = PendingVoiceEntryRepository(database.pendingVoiceEntryDao())
        authRepository = AuthRepository(
            settingsRepository = settingsRepository,
            apiClientFactory = apiClientFactory,
            cookieInspector = SessionCookieInspector(cookieStore),
            syncStateStore = syncStateStore,
        )
        syncEngine = SyncEngine(
            settingsRepository = settingsRepository,
            queueRepository = queueRepository,
            apiClientFactory = apiClientFactory,
            syncStateStore = syncStateStore,
        )
        // Lets the WebView CookieManager store cookies, since the cookie store reads session
        // cookies from it.
        CookieManager.getInstance().setAcceptCookie(true)
    }
}
