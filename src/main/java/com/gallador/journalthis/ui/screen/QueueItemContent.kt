/*
 * Draws one pending voice entry as a card in a lazy list. The instance holds the entry list and
 * two callbacks that take an entry id, and calling it with an index draws the entry at that
 * position. The card shows a local-time timestamp beside a status badge, then the transcript or a
 * fallback message, then any last error, and finally an actions row whose two clicks pass the
 * entry's id to the retry and delete callbacks.
 */
package com.gallador.journalthis.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gallador.journalthis.data.PendingVoiceEntry
import java.time.Instant
import java.time.ZoneId

class QueueItemContent(
    private val items: List<PendingVoiceEntry>,
    private val onRetryEntry: (Long) -> Unit,
    private val onDeleteEntry: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items; an out-of-range index throws
        // IndexOutOfBoundsException.
        val item = items[index]
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // createdAt is read as epoch milliseconds and placed in the device's current
                // default time zone, so the shown clock time follows that zone.
                val timestamp = timestampFormatter.format(
                    Instant.ofEpochMilli(item.createdAt).atZone(ZoneId.systemDefault()),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = timestamp,
                        style = MaterialTheme.typography.labelMedium,
                    )

                    QueueStatusBadge(status = item.status)
                }

                // ifBlank also catches transcripts made only of whitespace, not just empty ones.
                val text = item.transcriptText.ifBlank { "No text available for this item." }

                Text(
                    text = text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // The error line appears only when lastError holds non-whitespace text.
                if (item.lastError.isNotBlank()) {
                    Text(
                        text = item.lastError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The click lambdas are remembered with the callback and the item as keys, so each
                // recomposition reuses them until either key changes.
                QueueActionsRow(
                    status = item.status,
                    onPrimaryClick = remember(onRetryEntry, item) { { onRetryEntry(item.id) } },
                    onSecondaryClick = remember(onDeleteEntry, item) { { onDeleteEntry(item.id) } },
                )
            }
        }
    }
}
