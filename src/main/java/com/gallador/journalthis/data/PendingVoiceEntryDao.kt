/*
 * Room access for the pending voice entry table, where status is stored as a string. Reads come
 * back oldest first, by created_at with id breaking ties, either as a live stream or as a bounded
 * batch of entries due for an attempt. Updates either rewrite an entry's whole mutable state or
 * clear its retry bookkeeping.
 */
package com.gallador.journalthis.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface PendingVoiceEntryDao {
    /**
     * With the default id 0 Room assigns the key and returns it; inserting an id that already
     * exists throws.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: PendingVoiceEntryEntity): Long

    /**
     * The flow emits the whole list again after each change to the table.
     */
    @Query("SELECT * FROM pending_voice_entries ORDER BY created_at ASC, id ASC")
    fun observeAll(): Flow<List<PendingVoiceEntryEntity>>

    @Query(
        "SELECT * FROM pending_voice_entries " +
            "WHERE status IN (:statuses) " +
            "AND (next_attempt_at IS NULL OR next_attempt_at <= :now) " +
            "ORDER BY created_at ASC, id ASC " +
            "LIMIT :limit"
    )
    /**
     * An entry is due when it has no next attempt time or that time is at or before now; with now
     * = 1000, an entry at 900 is returned and one at 1100 is not.
     */
    suspend fun getDueEntries(statuses: List<String>, now: Long, limit: Int): List<PendingVoiceEntryEntity>

    @Query("SELECT * FROM pending_voice_entries WHERE id = :id LIMIT 1")
    suspend fun findById(id: Long): PendingVoiceEntryEntity?

    @Query(
        "UPDATE pending_voice_entries " +
            "SET status = :status, " +
            "transcript_text = :transcriptText, " +
            "retry_count = :retryCount, " +
            "last_error = :lastError, " +
            "next_attempt_at = :nextAttemptAt, " +
            "audio_file_path = :audioFilePath, " +
            "posted_post_id = :postedPostId " +
            "WHERE id = :id"
    )
    /**
     * Every listed column is overwritten, so passing null clears it; created_at is left as is, and
     * an unknown id changes nothing.
     */
    suspend fun updateState(
        id: Long,
        status: String,
        transcriptText: String,
        retryCount: Int,
        lastError: String?,
        nextAttemptAt: Long?,
        audioFilePath: String?,
        postedPostId: Long?
    )

    @Query(
        "UPDATE pending_voice_entries " +
            "SET status = :status, " +
            "retry_count = 0, " +
            "last_error = NULL, " +
            "next_attempt_at = NULL " +
            "WHERE id = :id"
    )
    /**
     * Clearing next_attempt_at makes the entry due at once for getDueEntries if the new status is
     * among those queried.
     */
    suspend fun resetForRetry(
        id: Long,
        status: String
    )

    @Query("DELETE FROM pending_voice_entries WHERE id = :id")
    suspend fun deleteById(id: Long): Int
}
