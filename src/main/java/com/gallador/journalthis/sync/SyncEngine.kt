/*
 * Uploads the queue entries that are due, oldest first, one at a time with a single CSRF token
 * fetched on the first attempt and reused. Each entry is marked posting before its requests, then
 * ends as posted, queued again with a later time, or permanently failed. A 401 or 402 stops the
 * whole run, and the remaining due entries are left as they were. The result reports how many
 * entries were posted, the shortest retry delay that was set, any auth or subscription stop, and
 * the last error detail.
 */
package com.gallador.journalthis.sync

import com.gallador.journalthis.config.AppSettingsRepository
import com.gallador.journalthis.data.PendingVoiceEntry
import com.gallador.journalthis.data.PendingVoiceEntryRepository
import com.gallador.journalthis.network.ApiErrorParser
import com.gallador.journalthis.network.JournalApiProvider
import com.gallador.journalthis.network.JournalApiService
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response

/**
 * Posts the due queue entries, oldest first. 401 and 402 stop the run; 429, 5xx and I/O failures
 * put the entry back with a backoff; any other refusal fails the entry for good.
 */
class SyncEngine(
    private val settingsRepository: AppSettingsRepository,
    private val queueRepository: PendingVoiceEntryRepository,
    private val apiClientFactory: JournalApiProvider,
    private val syncStateStore: SyncStateStore,
) {
    /**
     * All database and network work runs on the IO dispatcher, so callers can invoke this from any
     * coroutine.
     */
    suspend fun run(): SyncRunResult = withContext(Dispatchers.IO) { postDueEntries() }

    private suspend fun postDueEntries(): SyncRunResult {
        // A single timestamp serves both to pick the due entries and as the base for every retry
        // time set in this run.
        val now = System.currentTimeMillis()
        val due = queueRepository.getDuePostEntries(now)
        if (due.isEmpty()) return SyncRunResult(0)

        val service = apiClientFactory.service(settingsRepository.currentBaseUrl())
        var csrfToken: String? = null
        var postedCount = 0
        var nextDelayMillis: Long? = null
        var detail = ""

        // Reads the shared detail variable, so every caller must set detail before calling. Keeps
        // the smallest delay, so for delays of 30 000 and 20 000 the run reports 20 000.
        suspend fun retryLater(entry: PendingVoiceEntry, delayMillis: Long) {
            queueRepository.markQueued(entry, entry.retryCount + 1, now + delayMillis, detail)
            nextDelayMillis = minOf(nextDelayMillis ?: delayMillis, delayMillis)
        }

        for (entry in due) {
            queueRepository.markPosting(entry)
            try {
                // A failure while fetching the token counts against the current entry, and the
                // next entry tries the fetch again because the token is still null.
                val token = csrfToken ?: service.getCsrf().bodyOrThrow().token.also { csrfToken = it }
                val payload = VoicePostPayloadBuilder.build(
                    contentWithImage(service, token, entry),
                    queueRepository.createdDateFor(entry),
                )
                // A blank caption makes the payload builder throw IllegalArgumentException, which
                // the last catch treats as a permanent failure.
                val postId = service.createPost(token, payload).bodyOrThrow().id
                queueRepository.markPosted(entry, postId)
                // Any successful post lifts an earlier subscription block, so the banner set on a
                // 402 clears on its own.
                syncStateStore.clearSubscriptionBlocked()
                postedCount++
            } catch (failure: HttpFailure) {
                val response = failure.response
                val code = response.code()
                val transient = code == 429 || code >= 500
                // Retry hints are read only for 429 and 5xx responses; a hint of 30 seconds
                // becomes a delay of 30 000 ms.
                val retryAfterSeconds = if (transient) ApiErrorParser.parseRetryAfter(response) else null
                detail = ApiErrorParser.parseMessage(response)
                when {
                    code == 401 -> {
                        // retryCount stays unchanged and no next attempt time is set, so signing
                        // in again does not add to the entry's backoff.
                        queueRepository.markQueued(entry, entry.retryCount, null, detail)
                        return SyncRunResult(postedCount, nextDelayMillis, authRequired = true, detail = detail)
                    }
                    code == 402 -> {
                        syncStateStore.setSubscriptionBlocked(detail)
                        queueRepository.markQueued(entry, entry.retryCount, null, detail)
                        return SyncRunResult(postedCount, nextDelayMillis, blockedBySubscription = true, detail = detail)
                    }
                    // Without a hint the delay follows the entry's retryCount, for example 20 000
                    // ms at count 0, and the count is then raised by one.
                    transient -> retryLater(
                        entry,
                        retryAfterSeconds?.let { it * 1000L } ?: SyncBackoffPolicy.retryDelayMillis(entry.retryCount),
                    )
                    else -> queueRepository.markFailedPermanent(entry, detail)
                }
            } catch (failure: IOException) {
                // I/O failures include a 2xx response with no body, which bodyOrThrow raises as an
                // IOException.
                detail = failure.message ?: "Network error."
                retryLater(entry, SyncBackoffPolicy.retryDelayMillis(entry.retryCount))
            } catch (refused: IllegalArgumentException) {
                detail = refused.message.orEmpty()
                queueRepository.markFailedPermanent(entry, detail)
            }
        }
        return SyncRunResult(postedCount, nextDelayMillis, detail = detail)
    }

    /** An image entry keeps its file path in audioFilePath; the uploaded image's url follows the caption. */
    private suspend fun contentWithImage(service: JournalApiService, token: String, entry: PendingVoiceEntry): String {
        // An empty or blank path means a plain text entry, so no upload is made.
        val imagePath = entry.audioFilePath?.trim().orEmpty()
        if (imagePath.isEmpty()) return entry.transcriptText
        val file = File(imagePath)
        val image = MultipartBody.Part.createFormData("image", file.name, file.asRequestBody("image/jpeg".toMediaType()))
        val url = service.uploadInlineImage(token, image).bodyOrThrow().url.orEmpty()
        // A caption of "walk" with url U gives "walk", a blank line, then U; an empty caption
        // leaves only U once trimmed.
        return "${entry.transcriptText}\n\n$url".trim()
    }

    private class HttpFailure(val response: Response<*>) : Exception()

    private fun <T> Response<T>.bodyOrThrow(): T {
        /**
         * A non-2xx response is carried in HttpFailure so the status code and body can be read in
         * the catch above.
         */
        if (!isSuccessful) throw HttpFailure(this)
        return body() ?: throw IOException("Empty response (HTTP ${code()}).")
    }
}
