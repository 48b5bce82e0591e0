/*
 * Runs SyncEngine.run with the app's real queue repository against a MockWebServer that replays
 * scripted responses. Each test enqueues entries and scripts the responses. It then runs the
 * engine and checks the returned result, the recorded requests and each entry's stored status,
 * retry count, error and next-attempt time. MockWebServer answers requests strictly in the order
 * responses were queued. The order of csrf() and respond() calls must therefore match what the
 * engine sends: the CSRF token first, then, for each entry, any image upload followed by its post.
 */
package com.gallador.journalthis.sync

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallador.journalthis.app
import com.gallador.journalthis.data.QueueStatus
import com.gallador.journalthis.queued
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** SyncEngine.run with the app's own queue (Room) and ApiClientFactory against a scripted server. */
@RunWith(AndroidJUnit4::class)
class SyncEngineTest {
    private val container = app.appContainer
    private val queue = container.queueRepository
    /**
     * Each test instance gets a fresh server, started in setUp and shut down in tearDown, so
     * scripted responses never carry over between tests.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        container.settingsRepository.setDebugBaseUrl(server.url("/").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The Retry-After header is added only when retryAfter is non-null; the body defaults to an
     * empty JSON object.
     */
    private fun respond(code: Int, body: String = "{}", retryAfter: String? = null) {
        val response = MockResponse().setResponseCode(code).setBody(body)
        retryAfter?.let { response.setHeader("Retry-After", it) }
        server.enqueue(response)
    }

    /**
     * The token "t-1" is what the later post must carry in its X-CSRF-Token header.
     */
    private fun csrf() = respond(200, """{"token":"t-1"}""")

    /**
     * createdAt defaults to now; tests that check created_date pass an explicit instant.
     */
    private fun enqueue(text: String, createdAt: Long = System.currentTimeMillis()) =
        runBlocking { queue.enqueueTranscript(text, createdAt) }

    private fun run() = runBlocking { container.syncEngine.run() }

    @Test
    fun textEntryIsPostedWithCreatedDateAndMarkedPosted() {
        // An instant at noon in the system zone maps back to that same local date, which is what
        // the created_date assertion expects.
        val created = LocalDate.of(2026, 3, 4).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        enqueue("hello journal", created)
        csrf()
        respond(200, """{"id":42}""")
        assertEquals(1, run().postedCount)
        assertEquals("/api/csrf", server.takeRequest().path)
        val post = server.takeRequest()
        assertEquals("t-1", post.getHeader("X-CSRF-Token"))
        // The body must match exactly: content first, then created_date as a yyyy-MM-dd string.
        assertEquals("""{"content":"hello journal","created_date":"2026-03-04"}""", post.body.readUtf8())
        val entry = queued().single()
        assertEquals(QueueStatus.POSTED, entry.status)
        assertEquals(42L, entry.postedPostId)
    }

    @Test
    fun imageIsUploadedThenPostedWithItsUrl() {
        // Three bytes in the app's files directory give the engine a real file to upload as
        // multipart.
        val image = File(app.filesDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        runBlocking { queue.enqueueImageEntry("At the lake", image.path) }
        csrf()
        respond(200, """{"url":"https://img.example/1.jpg"}""")
        respond(200, """{"id":7}""")
        assertEquals(1, run().postedCount)
        // The first recorded request is the CSRF fetch, discarded here.
        server.takeRequest()
        val upload = server.takeRequest()
        assertEquals("/api/inline-images", upload.path)
        assertTrue(upload.body.readUtf8().contains("name=\"image\"; filename=\"photo.jpg\""))
        // The posted content is the caption, a blank line, then the URL returned by the upload.
        assertTrue(server.takeRequest().body.readUtf8().contains(""""content":"At the lake\n\nhttps://img.example/1.jpg""""))
    }

    @Test
    fun unauthorizedStopsTheRunAndRequeuesWithoutBackoff() {
        enqueue("first")
        enqueue("second")
        csrf()
        // Only one 401 is scripted. The request count of 2 (CSRF plus the first post) shows the
        // run stops there and the second entry is never sent.
        respond(401, """{"error":"Sign in required"}""")
        val result = run()
        assertTrue(result.authRequired)
        assertEquals(2, server.requestCount)
        // The unsent entry stays QUEUED with retryCount 0 and no nextAttemptAt, meaning no backoff
        // is applied for a sign-in failure.
        val first = queued().first()
        assertEquals(QueueStatus.QUEUED, first.status)
        assertEquals(0, first.retryCount)
        assertNull(first.nextAttemptAt)
    }

    @Test
    fun paymentRequiredBlocksUntilALaterPostSucceeds() {
        enqueue("first")
        csrf()
        respond(402, """{"error":"Subscription required","detail":"Upgrade to post."}""")
        val result = run()
        assertTrue(result.blockedBySubscription)
        assertEquals("Subscription required (Upgrade to post.)", result.detail)
        // The block is persisted in syncStateStore as well as returned in the result.
        assertEquals(SyncBlockState(true, "Subscription required (Upgrade to post.)"), container.syncStateStore.read())
        assertEquals(QueueStatus.QUEUED, queued().single().status)

        // A second run fetches a new token and posts successfully; the success clears the stored
        // block.
        csrf()
        respond(200, """{"id":1}""")
        assertEquals(1, run().postedCount)
        assertFalse(container.syncStateStore.read().subscriptionBlocked)
    }

    @Test
    fun tooManyRequestsWaitsRetryAfterAndServerErrorsBackOff() {
        enqueue("first")
        enqueue("second")
        csrf()
        // Retry-After 120 is in seconds, so the first entry waits 120_000 ms; the 125_000 upper
        // bound allows for test run time.
        respond(429, retryAfter = "120")
        // The 503 body gives retry_after 0, yet the second entry still backs off 20_000 ms. The
        // run reports 20_000 as its next delay, the shorter of the two waits here.
        respond(503, """{"error":"Down for maintenance","retry_after":0}""")
        val before = System.currentTimeMillis()
        val result = run()
        assertEquals(20_000L, result.nextDelayMillis)
        val (first, second) = queued()
        assertEquals(1, first.retryCount)
        assertTrue(first.nextAttemptAt!! - before in 120_000L..125_000L)
        assertEquals("Down for maintenance", second.lastError)
        assertTrue(second.nextAttemptAt!! - before in 20_000L..25_000L)
    }

    @Test
    fun unreachableServiceBacksOff() {
        enqueue("first")
        // With the server shut down the connection fails, which is treated like a temporary error:
        // the entry stays QUEUED with retryCount 1 and a 20_000 ms delay.
        server.shutdown()
        assertEquals(20_000L, run().nextDelayMillis)
        val entry = queued().single()
        assertEquals(QueueStatus.QUEUED, entry.status)
        assertEquals(1, entry.retryCount)
    }

    @Test
    fun otherClientErrorsFailTheEntryForGood() {
        enqueue("first")
        csrf()
        // A 400 is not retried: the entry becomes FAILED_PERMANENT and keeps the server's error
        // text as lastError.
        respond(400, """{"error":"Content rejected"}""")
        run()
        val entry = queued().single()
        assertEquals(QueueStatus.FAILED_PERMANENT, entry.status)
        assertEquals("Content rejected", entry.lastError)
    }
}
