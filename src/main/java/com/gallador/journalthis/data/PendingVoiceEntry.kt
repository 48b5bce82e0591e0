/*
 * Queue item in typed form: status is a QueueStatus and lastError is non-null, unlike the stored
 * entity.
 */
package com.gallador.journalthis.data

data class PendingVoiceEntry(
    val id: Long,
    val createdAt: Long,
    val transcriptText: String,
    val status: QueueStatus,
    val retryCount: Int,
    val lastError: String,
    val nextAttemptAt: Long?,
    val audioFilePath: String?,
    val postedPostId: Long?,
)
