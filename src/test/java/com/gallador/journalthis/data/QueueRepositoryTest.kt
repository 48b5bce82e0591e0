/*
 * Runs the queue repository against the app's Room database and checks its due selection, retry,
 * error truncation and file deletion, plus the base URL setting read back by a fresh settings
 * instance.
 */
package com.gallador.journalthis.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallador.journalthis.app
import com.gallador.journalthis.config.AppSettingsRepository
import com.gallador.journalthis.queued
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The queue's rules in the app's own Room database, and the settings kept across starts. */
@RunWith(AndroidJUnit4::class)
class QueueRepositoryTest {
    private val repository = app.appContainer.queueRepository

    @Test
    fun dueEntriesAreQueuedOrPostingAndNotWaitingOldestFirst() = runBlocking {
        val now = 1_000_000L
        repository.enqueueTranscript("posting", nowMillis = 2)
        repository.enqueueTranscript("queued", nowMillis = 1)
        repository.enqueueTranscript("waiting", nowMillis = 3)
        repository.enqueueTranscript("failed", nowMillis = 4)
        repository.enqueueTranscript("posted", nowMillis = 5)
        // The names match the texts only because the queue is listed by creation time, from 1 to
        // 5.
        val (queued, posting, waiting, failed, posted) = queued()
        repository.markPosting(posting)
        repository.markQueued(waiting, 1, now + 1, "later")
        repository.markFailedPermanent(failed, "no")
        repository.markPosted(posted, 9)
        // At the given time, the queued entry (created at 1) and the posting entry (created at 2)
        // are due, oldest first. The waiting entry's next attempt is one millisecond later, so it
        // is not due yet.
        assertEquals(listOf("queued", "posting"), repository.getDuePostEntries(now).map { it.transcriptText })
        // One millisecond later the waiting entry is also due, which makes three; failed and
        // posted entries never count.
        assertEquals(3, repository.dueCount(now + 1))
    }

    @Test
    fun retryRefusesPostedEntriesAndResetsOthers() = runBlocking {
        repository.enqueueTranscript("failed")
        repository.enqueueTranscript("posted")
        val (failed, posted) = queued()
        repository.markFailedPermanent(failed, "x".repeat(500))
        repository.markPosted(posted, 3)
        // A 500-character error is stored cut to 400 characters.
        assertEquals(400, queued().first().lastError.length)
        assertTrue(repository.retryNow(failed.id))
        // Retrying a posted entry is refused with false and leaves it posted, while the failed one
        // returns to QUEUED with its error cleared.
        assertFalse(repository.retryNow(posted.id))
        assertEquals(listOf(QueueStatus.QUEUED, QueueStatus.POSTED), queued().map { it.status })
        assertEquals("", queued().first().lastError)
    }

    @Test
    fun deletingAnImageEntryRemovesItsFile() = runBlocking {
        val image = File(app.filesDir, "photo.jpg").apply { writeText("jpeg") }
        // An image entry with an empty caption still stores its file path.
        val id = repository.enqueueImageEntry("", image.path)
        assertTrue(repository.deleteEntry(id))
        assertFalse(image.exists())
        // A second delete of the same id reports false, because the entry is gone.
        assertFalse(repository.deleteEntry(id))
    }

    @Test
    fun baseUrlSettingIsKeptAcrossStartsAndRejectsUnusableValues() {
        val settings = app.appContainer.settingsRepository
        // The trailing slash is dropped when the value is stored, and an ftp value is refused
        // without replacing the stored one.
        assertTrue(settings.setDebugBaseUrl("http://127.0.0.1:8080/"))
        assertFalse(settings.setDebugBaseUrl("ftp://journal.example"))
        assertEquals("http://127.0.0.1:8080", AppSettingsRepository(app).currentBaseUrl())
        settings.clearDebugBaseUrl()
        // Clearing the override returns to the built-in base URL.
        assertEquals("https://www.service-host.example", AppSettingsRepository(app).currentBaseUrl())
    }
}
