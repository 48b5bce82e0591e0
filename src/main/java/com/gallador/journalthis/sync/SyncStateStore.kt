/*
 * Persists whether sync is blocked by the subscription and exposes that as an observable flow. The
 * flow is seeded from SharedPreferences at construction. Each setter writes prefs asynchronously
 * with apply and then updates the flow, so readers see the new value at once, before the disk
 * write finishes.
 */
package com.gallador.journalthis.sync

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SyncStateStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    /**
     * Must stay after prefs is declared, since readState reads it during initialization.
     */
    private val _state = MutableStateFlow(readState())
    val state: StateFlow<SyncBlockState> = _state.asStateFlow()

    fun read(): SyncBlockState = _state.value

    fun setSubscriptionBlocked(detail: String) {
        val trimmed = detail.trim()
        prefs.edit()
            .putBoolean(KEY_SUBSCRIPTION_BLOCKED, true)
            .putString(KEY_SUBSCRIPTION_DETAIL, trimmed)
            .apply()
        _state.value = SyncBlockState(
            subscriptionBlocked = true,
            detail = trimmed
        )
    }

    fun clearSubscriptionBlocked() {
        prefs.edit()
            .putBoolean(KEY_SUBSCRIPTION_BLOCKED, false)
            .remove(KEY_SUBSCRIPTION_DETAIL)
            .apply()
        _state.value = SyncBlockState(
            subscriptionBlocked = false,
            detail = ""
        )
    }

    private fun readState(): SyncBlockState {
        return SyncBlockState(
            subscriptionBlocked = prefs.getBoolean(KEY_SUBSCRIPTION_BLOCKED, false),
            detail = prefs.getString(KEY_SUBSCRIPTION_DETAIL, "").orEmpty()
        )
    }

    companion object {
        // Sync state lives in its own prefs file.
        private const val PREFS_FILE = "journal_this_sync_state"
        private const val KEY_SUBSCRIPTION_BLOCKED = "subscription_blocked"
        private const val KEY_SUBSCRIPTION_DETAIL = "subscription_detail"
    }
}
