package com.gallador.journalthis

import android.app.Application
import androidx.work.Configuration

/**
 * Holds the one AppContainer. WorkManager initialises on demand through Configuration.Provider,
 * as no start-up provider is merged into the manifest.
 */
class JournalThisApplication : Application(), Configuration.Provider {
    lateinit var appContainer: AppContainer
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        appContainer = AppContainer(this)
    }
}
