/*
 * Builds MainViewModel instances for the Android ViewModelProvider. Each one gets the same six
 * auth, session, settings, queue and sync objects that this factory was constructed with. Only
 * MainViewModel, or a class it can be assigned to, is supported; a request for any other class
 * throws IllegalArgumentException naming that class.
 */
package com.gallador.journalthis.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.gallador.journalthis.auth.AuthRepository
import com.gallador.journalthis.auth.SessionManager
import com.gallador.journalthis.config.AppSettingsRepository
import com.gallador.journalthis.data.PendingVoiceEntryRepository
import com.gallador.journalthis.sync.SyncScheduler
import com.gallador.journalthis.sync.SyncStateStore

class MainViewModelFactory(
    private val authRepository: AuthRepository,
    private val sessionManager: SessionManager,
    private val settingsRepository: AppSettingsRepository,
    private val queueRepository: PendingVoiceEntryRepository,
    private val syncScheduler: SyncScheduler,
    private val syncStateStore: SyncStateStore
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype such as ViewModel itself, so such a request
        // still gets a MainViewModel, which keeps the unchecked cast to T sound.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            return MainViewModel(
                authRepository = authRepository,
                sessionManager = sessionManager,
                settingsRepository = settingsRepository,
                queueRepository = queueRepository,
                syncScheduler = syncScheduler,
                syncStateStore = syncStateStore
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
