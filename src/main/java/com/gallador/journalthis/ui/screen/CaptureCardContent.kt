/*
 * Renders the capture card as a stateless composable: four full-width buttons for voice, image,
 * text and location capture, plus a transcript editor with Save and Discard that appears only in
 * the review stage. All state arrives through captureStage and transcriptDraft, and every user
 * action leaves through the callback parameters. The caller therefore owns both the stage
 * transitions and the draft text.
 */
package com.gallador.journalthis.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallador.journalthis.ui.CaptureStage

/**
 * Declared on LazyItemScope, so it can only be called from inside an item of a lazy list.
 */
@Composable
internal fun LazyItemScope.CaptureCardContent(
    captureStage: CaptureStage,
    onRecordTap: () -> Unit,
    onCaptureImageTap: () -> Unit,
    onOpenTextEditor: () -> Unit,
    onCaptureLocationTap: () -> Unit,
    transcriptDraft: String,
    onDraftChanged: (String) -> Unit,
    onSaveDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
) {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The same onRecordTap callback serves both start and stop; only the label
                    // changes, so the caller tells the two apart by its own stage.
                    val isListening = captureStage == CaptureStage.LISTENING
                    // Disabled only during TRANSCRIBING, so no tap reaches onRecordTap in that
                    // stage; every other stage, REVIEW included, leaves it enabled.
                    Button(
                        onClick = onRecordTap,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        enabled = captureStage != CaptureStage.TRANSCRIBING,
                    ) {
                        Text(if (isListening) "Stop recording" else "Record")
                    }
                    // The image, text and location buttons set no enabled flag, so they stay
                    // tappable in every stage, including LISTENING and TRANSCRIBING.
                    Button(
                        onClick = onCaptureImageTap,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                    ) {
                        Text("Capture image")
                    }
                    Button(
                        onClick = onOpenTextEditor,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                    ) {
                        Text("Write text")
                    }
                    Button(
                        onClick = onCaptureLocationTap,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                    ) {
                        Text("Capture location")
                    }
                    // The editor and its actions exist in the composition only in REVIEW; leaving
                    // that stage removes them, while the draft string itself stays with the
                    // caller.
                    if (captureStage == CaptureStage.REVIEW) {
                        // Controlled field: it shows transcriptDraft and only reports edits
                        // through onDraftChanged, so the caller must pass the new string back in
                        // or typed characters will not appear.
                        OutlinedTextField(
                            value = transcriptDraft,
                            onValueChange = onDraftChanged,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 180.dp),
                            label = { Text("Transcript") },
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Both actions take weight 1f, so they split the row width equally
                            // after the 8dp gap; on a 328dp row, each gets 160dp.
                            Button(
                                onClick = onSaveDraft,
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 52.dp),
                            ) {
                                Text("Save")
                            }
                            TextButton(
                                onClick = onDiscardDraft,
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 52.dp),
                            ) {
                                Text("Discard")
                            }
                        }
                    }
                }
            }
}
