package com.gallador.journalthis.sync

/**
 * SyncStateStore persists this state and trims detail before storing it.
 */
data class SyncBlockState(
    // True while sync is held back by the account subscription.
    val subscriptionBlocked: Boolean,
    // Message stored with the blocked state; empty when none.
    val detail: String
)
