/*
 * Binds a retry callback to one pending entry as a no-argument function passing its id.
 */
package com.gallador.journalthis.ui.screen

import com.gallador.journalthis.data.PendingVoiceEntry

internal class RetryEntryAction(
    private val onRetryEntry: (Long) -> Unit,
    private val item: PendingVoiceEntry,
) : () -> Unit {
    override fun invoke() {
        onRetryEntry(item.id)
    }
}
