/*
 * Runs the background sync path end to end: an entry goes into the app's queue repository, the
 * sync scheduler enqueues unique work, and the test WorkManager runs it once its constraints are
 * forced met. The worker then posts to a JournalServiceStub server. Each test checks what the
 * server received and the entry's queue status, plus the stored block state when posting is
 * refused. setUp must run first: it installs the test WorkManager, points the base-URL setting at
 * the server and signs in.
 */
package com.gallador.journalthis.sync

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.gallador.journalthis.app
import com.gallador.journalthis.data.QueueStatus
import com.gallador.journalthis.queued
import com.gallador.journalthis.signIn
import journalservice.JournalServiceStub
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The background sync job end to end: the app's scheduler, WorkManager, the worker, the stand-in. */
@RunWith(AndroidJUnit4::class)
class BackgroundSyncTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own server; start() binds
     * port 0, so the port differs between tests.
     */
    private val stub = JournalServiceStub().start()
    private val container = app.appContainer

    @Before
    fun setUp() {
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so the
        // queued work is handled inside the test.
        val configuration = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, configuration)
        container.settingsRepository.setDebugBaseUrl(stub.baseUrl)
        stub.signIn()
    }

    @After
    fun tearDown() = stub.stop()

    private fun saveAndSync(text: String) {
        runBlocking { container.queueRepository.enqueueTranscript(text) }
        container.syncScheduler.enqueueNow()
        val workManager = WorkManager.getInstance(app)
        val work = workManager.getWorkInfosForUniqueWork(SyncScheduler.UNIQUE_WORK_NAME).get().single()
        // Constraints on the work would otherwise keep it waiting; the test driver marks them all
        // met so it becomes runnable.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The loop polls every 20 ms for up to 10 seconds, about 500 polls, and idles the main
        // looper so that Robolectric runs tasks posted to the main thread.
        val deadline = System.currentTimeMillis() + 10_000
        while (!workManager.getWorkInfoById(work.id).get()!!.state.isFinished) {
            check(System.currentTimeMillis() < deadline) { "sync did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun subscribedAccountReceivesThePostAndEntryIsProcessed() {
        // This must be set before syncing, because the server answers posts 402 while it is false.
        stub.subscribed = true
        saveAndSync("Walked to the harbour")
        val post = stub.posts.single()
        assertEquals("Walked to the harbour", post.content)
        // LocalDate.toString gives the yyyy-MM-dd form, and the entry was enqueued just now, so
        // the date is today's.
        assertEquals(LocalDate.now().toString(), post.createdDate)
        val entry = queued().single()
        assertEquals(QueueStatus.POSTED, entry.status)
        assertEquals(post.id, entry.postedPostId)
    }

    @Test
    fun unsubscribedAccountBlocksSyncAndKeepsEntryQueued() {
        saveAndSync("Walked to the harbour")
        assertTrue(stub.posts.isEmpty())
        assertEquals(QueueStatus.QUEUED, queued().single().status)
        val block = container.syncStateStore.read()
        assertTrue(block.subscriptionBlocked)
        // The detail joins the 402 body's error and detail fields as "error (detail)".
        assertEquals("Subscription required (Posting needs an active subscription.)", block.detail)
    }
}
