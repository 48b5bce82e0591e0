package com.gallador.journalthis.sync

/**
 * The worker reschedules only when nextDelayMillis is non-null.
 */
data class SyncRunResult(
    // Number of entries posted successfully in the current pass.
    val postedCount: Int,
    // Optional delay before the next sync run.
    val nextDelayMillis: Long? = null,
    // True when the run stopped because authentication is required.
    val authRequired: Boolean = false,
    // True when the run stopped because of the account subscription.
    val blockedBySubscription: Boolean = false,
    // Human-readable detail for status messaging.
    val detail: String = ""
)
