/*
 * Runs one sync pass in the background and decides what runs next. It calls the shared sync engine
 * and schedules a delayed rerun when the result asks for one. It stops there when auth or the
 * subscription blocks sync, and otherwise queues an immediate rerun while entries are still due.
 */
package com.gallador.journalthis.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.gallador.journalthis.JournalThisApplication

class SyncPendingEntriesWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Posting itself is done by SyncEngine.
        val app = applicationContext as? JournalThisApplication ?: return Result.failure()
        val container = app.appContainer
        val result = container.syncEngine.run()

        val delayMillis = result.nextDelayMillis
        if (delayMillis != null) {
            container.syncScheduler.enqueueWithDelay(delayMillis)
        }

        if (result.authRequired || result.blockedBySubscription) {
            // Auth and subscription gates are reported as success rather than failure.
            return Result.success()
        }

        val dueCount = container.queueRepository.dueCount(System.currentTimeMillis())
        // Both scheduler calls replace work under one name, so this immediate run supersedes any
        // delayed run queued above.
        if (dueCount > 0) {
            container.syncScheduler.enqueueNow()
        }

        return Result.success()
    }
}
