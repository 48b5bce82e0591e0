/*
 * Room row for one queued voice entry; status is kept as text and several fields are nullable.
 */
package com.gallador.journalthis.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "pending_voice_entries",
    indices = [
        Index(value = ["status", "next_attempt_at", "created_at"]),
        Index(value = ["transcript_text", "status"])
    ]
)
data class PendingVoiceEntryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "transcript_text")
    val transcriptText: String,
    val status: String,
    @ColumnInfo(name = "retry_count")
    val retryCount: Int,
    @ColumnInfo(name = "last_error")
    val lastError: String?,
    @ColumnInfo(name = "next_attempt_at")
    val nextAttemptAt: Long?,
    @ColumnInfo(name = "audio_file_path")
    val audioFilePath: String?,
    @ColumnInfo(name = "posted_post_id")
    val postedPostId: Long?,
)
