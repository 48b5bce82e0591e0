/*
 * Binds a delete callback to one pending entry as a no-argument function passing its id.
 */
package com.gallador.journalthis.ui.screen

import com.gallador.journalthis.data.PendingVoiceEntry

internal class DeleteEntryAction(
    private val onDeleteEntry: (Long) -> Unit,
    private val item: PendingVoiceEntry,
) : () -> Unit {
    override fun invoke() {
        onDeleteEntry(item.id)
    }
}
