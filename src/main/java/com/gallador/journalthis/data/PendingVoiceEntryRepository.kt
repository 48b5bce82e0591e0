/*
 * Wraps a DAO to manage a queue of pending journal entries, either trimmed transcripts or
 * captioned images, and maps stored rows to models. Entries move through QUEUED, POSTING, POSTED
 * and FAILED_PERMANENT. Each state change rewrites the whole row through updateState, so every
 * field that is not changing is copied from the passed-in entry. Callers fetch due rows with
 * getDuePostEntries and then record the outcome with one of the mark methods.
 */
package com.gallador.journalthis.data

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PendingVoiceEntryRepository(
    private val dao: PendingVoiceEntryDao
) {
    /**
     * Re-emits a freshly mapped list on every DAO emission.
     */
    fun observeQueue(): Flow<List<PendingVoiceEntry>> = dao.observeAll().map { rows -> rows.map { it.toModel() } }

    suspend fun enqueueTranscript(transcript: String, nowMillis: Long = System.currentTimeMillis()): Long {
        // A whitespace-only transcript fails the require with IllegalArgumentException, and only
        // the trimmed text is stored.
        val trimmed = transcript.trim()
        require(trimmed.isNotEmpty()) { "Transcript cannot be empty." }
        return dao.insert(
            PendingVoiceEntryEntity(
                createdAt = nowMillis,
                transcriptText = trimmed,
                status = QueueStatus.QUEUED.storageValue,
                retryCount = 0,
                lastError = null,
                nextAttemptAt = null,
                audioFilePath = null,
                postedPostId = null
            )
        )
    }

    suspend fun enqueueImageEntry(
        caption: String,
        imageFilePath: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Long {
        // The caption may be empty and only the path must be non-blank. The image path goes into
        // audioFilePath, so deleteEntry later removes the image file.
        val trimmedCaption = caption.trim()
        val trimmedPath = imageFilePath.trim()
        require(trimmedPath.isNotEmpty()) { "Image path cannot be empty." }
        return dao.insert(
            PendingVoiceEntryEntity(
                createdAt = nowMillis,
                transcriptText = trimmedCaption,
                status = QueueStatus.QUEUED.storageValue,
                retryCount = 0,
                lastError = null,
                nextAttemptAt = null,
                audioFilePath = trimmedPath,
                postedPostId = null
            )
        )
    }

    /**
     * Rows still in POSTING are returned alongside QUEUED ones, so they are picked up again. The
     * DAO query decides which rows count as due against nowMillis.
     */
    suspend fun getDuePostEntries(nowMillis: Long, limit: Int = 25): List<PendingVoiceEntry> {
        return dao.getDueEntries(
            statuses = listOf(QueueStatus.QUEUED.storageValue, QueueStatus.POSTING.storageValue),
            now = nowMillis,
            limit = limit
        ).map { it.toModel() }
    }

    /**
     * Clears lastError and nextAttemptAt and keeps all other fields from the entry.
     */
    suspend fun markPosting(entry: PendingVoiceEntry) {
        dao.updateState(
            id = entry.id,
            status = QueueStatus.POSTING.storageValue,
            transcriptText = entry.transcriptText,
            retryCount = entry.retryCount,
            lastError = null,
            nextAttemptAt = null,
            audioFilePath = entry.audioFilePath,
            postedPostId = entry.postedPostId
        )
    }

    /**
     * Drops only the file path reference and leaves the file on disk in place.
     */
    suspend fun markPosted(entry: PendingVoiceEntry, postId: Long) {
        dao.updateState(
            id = entry.id,
            status = QueueStatus.POSTED.storageValue,
            transcriptText = entry.transcriptText,
            retryCount = entry.retryCount,
            lastError = null,
            nextAttemptAt = null,
            audioFilePath = null,
            postedPostId = postId
        )
    }

    /**
     * The retry count and next attempt time come from the caller. The error is cut to 400
     * characters, so a 1000-character message keeps its first 400.
     */
    suspend fun markQueued(
        entry: PendingVoiceEntry,
        retryCount: Int,
        nextAttemptAt: Long?,
        error: String
    ) {
        dao.updateState(
            id = entry.id,
            status = QueueStatus.QUEUED.storageValue,
            transcriptText = entry.transcriptText,
            retryCount = retryCount,
            lastError = error.take(400),
            nextAttemptAt = nextAttemptAt,
            audioFilePath = entry.audioFilePath,
            postedPostId = entry.postedPostId
        )
    }

    /**
     * Keeps the retry count and file path, so retryNow can requeue the entry and deleteEntry can
     * still remove its file.
     */
    suspend fun markFailedPermanent(entry: PendingVoiceEntry, error: String) {
        dao.updateState(
            id = entry.id,
            status = QueueStatus.FAILED_PERMANENT.storageValue,
            transcriptText = entry.transcriptText,
            retryCount = entry.retryCount,
            lastError = error.take(400),
            nextAttemptAt = null,
            audioFilePath = entry.audioFilePath,
            postedPostId = entry.postedPostId
        )
    }

    /**
     * Returns false for an unknown id or a POSTED row. Any other status, FAILED_PERMANENT
     * included, is reset to QUEUED.
     */
    suspend fun retryNow(id: Long): Boolean {
        val entity = dao.findById(id) ?: return false
        if (entity.status == QueueStatus.POSTED.storageValue) return false
        dao.resetForRetry(id = id, status = QueueStatus.QUEUED.storageValue)
        return true
    }

    /**
     * The count comes from fetching at most 1000 rows, so it never exceeds 1000.
     */
    suspend fun dueCount(nowMillis: Long): Int {
        return dao.getDueEntries(
            statuses = listOf(QueueStatus.QUEUED.storageValue, QueueStatus.POSTING.storageValue),
            now = nowMillis,
            limit = 1000
        ).size
    }

    suspend fun deleteEntry(id: Long): Boolean {
        val entity = dao.findById(id) ?: return false
        val deleted = dao.deleteById(id)
        // The file is only touched once the DAO reports a removed row. Any failure while deleting
        // the file is swallowed and true is still returned.
        if (deleted <= 0) return false
        val audioPath = entity.audioFilePath?.trim().orEmpty()
        if (audioPath.isNotBlank()) {
            runCatching {
                val file = File(audioPath)
                if (file.exists()) {
                    file.delete()
                }
            }
        }
        return true
    }

    /**
     * Uses the device's default zone, so createdAt 0 gives 1970-01-01 in UTC but 1969-12-31 in
     * zones behind UTC.
     */
    fun createdDateFor(entry: PendingVoiceEntry): String {
        return Instant.ofEpochMilli(entry.createdAt)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
    }

    /**
     * A null lastError becomes an empty string.
     */
    private fun PendingVoiceEntryEntity.toModel(): PendingVoiceEntry {
        return PendingVoiceEntry(
            id = id,
            createdAt = createdAt,
            transcriptText = transcriptText,
            status = QueueStatus.fromStorage(status),
            retryCount = retryCount,
            lastError = lastError.orEmpty(),
            nextAttemptAt = nextAttemptAt,
            audioFilePath = audioFilePath,
            postedPostId = postedPostId
        )
    }

}
