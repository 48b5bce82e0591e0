/*
 * Queues the background sync worker through WorkManager, either at once or after a delay. Both
 * paths build a one-time request that needs a connected network and retries with exponential
 * backoff starting at 15 seconds. Both enqueue under one unique name with REPLACE, so each call
 * cancels and replaces whatever run is already pending or running under that name.
 */
package com.gallador.journalthis.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class SyncScheduler(context: Context) {
    private val appContext = context.applicationContext

    fun enqueueNow() {
        // Enqueued under one unique work name, replacing any pending run.
        val request = OneTimeWorkRequestBuilder<SyncPendingEntriesWorker>()
            .setConstraints(defaultConstraints())
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.SECONDS
            )
            .build()

        WorkManager.getInstance(appContext).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun enqueueWithDelay(delayMillis: Long) {
        // Clamp delays to at least five seconds.
        val safeDelay = delayMillis.coerceAtLeast(5_000L)

        val request = OneTimeWorkRequestBuilder<SyncPendingEntriesWorker>()
            .setConstraints(defaultConstraints())
            .setInitialDelay(safeDelay, TimeUnit.MILLISECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.SECONDS
            )
            .build()

        WorkManager.getInstance(appContext).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * Shared by both requests so they wait for the same network condition.
     */
    private fun defaultConstraints(): Constraints {
        return Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }

    companion object {
        const val UNIQUE_WORK_NAME = "voice_entry_sync"
    }
}
