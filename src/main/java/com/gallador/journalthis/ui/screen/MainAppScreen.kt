/*
 * Renders the app's main screen, which gates everything on sign-in and then shows an optional
 * subscription warning, a tab row, a status panel and the body of the selected tab. App data such
 * as auth state, the capture stage, the voice transcript draft and the queue arrives as
 * parameters, and every user action goes back out through a callback, so the caller owns that
 * state. Only UI-local state lives here: the selected tab, whether the typed-entry editor is open,
 * and that editor's text. These are held with rememberSaveable so they survive configuration
 * changes. Queue rows map each QueueStatus to a badge color, a badge label and a set of actions
 * through exhaustive when expressions.
 */
package com.gallador.journalthis.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gallador.journalthis.auth.AuthSnapshot
import com.gallador.journalthis.data.PendingVoiceEntry
import com.gallador.journalthis.data.QueueStatus
import com.gallador.journalthis.ui.CaptureStage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats to minute precision in the pattern's fixed layout. DateTimeFormatter is immutable and
 * thread-safe, so a single shared instance can serve every queue row on every recomposition.
 */
internal val timestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Root composable that decides which single body fills the column. An unauthenticated user sees
 * only the login card. An authenticated user sees the banner, tabs, status panel and one tab body,
 * and each tab body gets weight(1f) so it fills the space left below the fixed rows.
 */
@Composable
fun MainAppScreen(
    auth: AuthSnapshot,
    speechLanguageTag: String,
    statusMessage: String,
    captureStage: CaptureStage,
    transcriptDraft: String,
    queue: List<PendingVoiceEntry>,
    onRecordTap: () -> Unit,
    onCaptureImageTap: () -> Unit,
    onCaptureLocationTap: () -> Unit,
    onDraftChanged: (String) -> Unit,
    onSaveDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    onSaveTextEntry: (String) -> Unit,
    onUseAutomaticSpeechLanguage: () -> Unit,
    onApplySpeechLanguagePreset: (String) -> Unit,
    onUseDeviceSpeechLanguage: () -> Unit,
    onRetryEntry: (Long) -> Unit,
    onDeleteEntry: (Long) -> Unit,
    onOpenLogin: () -> Unit,
    onOpenJournal: () -> Unit,
    onOpenBilling: () -> Unit,
    onLogout: () -> Unit,
) {
    // The tab is stored as an Int ordinal rather than the enum so rememberSaveable can save it
    // without a custom Saver. Lookups through tabs[selectedTabValue] rely on AppTab.entries being
    // in declaration order, which makes each tab's ordinal equal its list index.
    var selectedTabValue by rememberSaveable { mutableIntStateOf(AppTab.CAPTURE.ordinal) }
    // The editor's open flag and its draft are separate from the hoisted transcriptDraft. Typed
    // entries stay local until saved, while the voice transcript is owned by the caller.
    var textEntryEditorOpen by rememberSaveable { mutableStateOf(false) }
    var textEntryEditorDraft by rememberSaveable { mutableStateOf("") }
    // AppTab.entries is read once and reused, so the same list instance backs both the tab row and
    // the index lookup below.
    val tabs = remember { AppTab.entries }

    // innerPadding is applied before imePadding, so the on-screen keyboard shrinks the column. The
    // weighted tab body, for example the text editor, then absorbs that lost height instead of
    // being covered.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When the user is signed out, none of the rememberSaveable values are reset. The
            // previously chosen tab and any unsaved typed draft are still there after signing back
            // in, as long as this composable stayed in the composition.
            if (!auth.authenticated) {
                LoginRequiredScreen(onOpenLogin = onOpenLogin)
            } else {
                // The subscription card is added above the tabs rather than replacing them, so all
                // tabs stay usable while it is shown. Its Re-check action reuses onOpenLogin
                // instead of having a callback of its own.
                if (auth.subscriptionBlocked) {
                    SubscriptionBlockedCard(
                        message = auth.subscriptionDetail,
                        onOpenBilling = onOpenBilling,
                        onRecheck = onOpenLogin,
                    )
                }
                // Selecting a tab passes back its list index, which is always within the range of
                // tabs because AppTabRow only emits indices from forEachIndexed over that same
                // list.
                AppTabRow(
                    tabs = tabs,
                    selectedIndex = selectedTabValue,
                    onTabSelected = { index ->
                        selectedTabValue = index
                        // The text editor only lives on the capture tab.
                        if (index != AppTab.CAPTURE.ordinal) {
                            // Only the open flag is cleared here, not textEntryEditorDraft.
                            // Leaving the capture tab and reopening the editor later therefore
                            // shows the text typed before.
                            textEntryEditorOpen = false
                        }
                    },
                )

                // The status panel sits above every tab body, so messages from capture, queue or
                // settings actions are visible whatever tab is selected.
                StatusMessagePanel(statusMessage = statusMessage)

                // The when has no else branch, so adding an AppTab value fails to compile until it
                // gets a body here.
                when (tabs[selectedTabValue]) {
                    // When the editor is open it takes the place of CaptureScreen in the same
                    // weighted slot. The capture controls and the Journal/Log out bar are hidden
                    // until the editor closes.
                    AppTab.CAPTURE -> if (textEntryEditorOpen) {
                        // Discard (onClose) clears the draft and hides the editor. A blank or
                        // whitespace-only draft makes Save do nothing, and the editor stays open.
                        TextEntryEditorScreen(
                            modifier = Modifier.weight(1f),
                            draft = textEntryEditorDraft,
                            onDraftChanged = { value -> textEntryEditorDraft = value },
                            onSave = {
                                val normalized = textEntryEditorDraft.trim()
                                if (normalized.isNotBlank()) {
                                    // The trimmed text is sent, not the raw draft. For example, "
                                    // hi\n" is saved as "hi". The caller is notified first, and
                                    // only then is the local draft cleared and the editor closed.
                                    onSaveTextEntry(normalized)
                                    textEntryEditorDraft = ""
                                    textEntryEditorOpen = false
                                }
                            },
                            onClose = {
                                textEntryEditorDraft = ""
                                textEntryEditorOpen = false
                            },
                        )
                    } else {
                        // onTextEntry only flips the local flag to open the editor. All other
                        // capture actions are forwarded unchanged to the caller.
                        CaptureScreen(
                            modifier = Modifier.weight(1f),
                            stage = captureStage,
                            transcriptDraft = transcriptDraft,
                            onRecordTap = onRecordTap,
                            onCaptureImageTap = onCaptureImageTap,
                            onTextEntry = { textEntryEditorOpen = true },
                            onCaptureLocationTap = onCaptureLocationTap,
                            onDraftChanged = onDraftChanged,
                            onSaveDraft = onSaveDraft,
                            onDiscardDraft = onDiscardDraft,
                            onOpenJournal = onOpenJournal,
                            onLogout = onLogout,
                        )
                    }

                    // The queue list is drawn as given, so its order and contents come entirely
                    // from the caller. Retry and delete report the entry id.
                    AppTab.QUEUE -> QueueScreen(
                        modifier = Modifier.weight(1f),
                        queue = queue,
                        onRetryEntry = onRetryEntry,
                        onDeleteEntry = onDeleteEntry,
                    )

                    // The current tag is passed in so the selector can label it, and each menu
                    // choice is reported through one of three separate callbacks.
                    AppTab.SETTINGS -> SettingsScreen(
                        modifier = Modifier.weight(1f),
                        speechLanguageTag = speechLanguageTag,
                        onUseAutomaticSpeechLanguage = onUseAutomaticSpeechLanguage,
                        onApplySpeechLanguagePreset = onApplySpeechLanguagePreset,
                        onUseDeviceSpeechLanguage = onUseDeviceSpeechLanguage,
                    )
                }
            }
        }
    }
}

/**
 * The TabRow is given a transparent container so the rounded, tonally elevated Surface shows
 * through and sets the row's visible shape and color.
 */
@Composable
private fun AppTabRow(
    tabs: List<AppTab>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        tonalElevation = 1.dp,
    ) {
        TabRow(
            selectedTabIndex = selectedIndex,
            containerColor = Color.Transparent,
        ) {
            tabs.forEachIndexed { index, tab ->
                Tab(
                    selected = selectedIndex == index,
                    onClick = { onTabSelected(index) },
                    text = { Text(tab.label) },
                )
            }
        }
    }
}

/**
 * The card uses the errorContainer color. The Pricing button calls onOpenBilling and the Re-check
 * button calls onRecheck.
 */
@Composable
private fun SubscriptionBlockedCard(
    message: String,
    onOpenBilling: () -> Unit,
    onRecheck: () -> Unit,
) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Subscription required", style = MaterialTheme.typography.titleMedium)
            // A blank or whitespace-only detail falls back to a fixed message, so the card never
            // shows an empty body line.
            Text(
                text = message.ifBlank { "Posting is paused." },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onOpenBilling) { Text("Pricing") }
                TextButton(onClick = onRecheck) { Text("Re-check") }
            }
        }
    }
}

/**
 * The fillMaxSize Box centers the sign-in card vertically within the padded column, and the card
 * spans the full width.
 */
@Composable
private fun LoginRequiredScreen(
    onOpenLogin: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Sign in to continue", style = MaterialTheme.typography.titleMedium)
                Text("Use your Multi-Journal account.", style = MaterialTheme.typography.bodyMedium)
                Button(
                    onClick = onOpenLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                ) { Text("Sign in") }
            }
        }
    }
}

/**
 * The 56dp minimum height and the 2-line ellipsis cap bound the panel's height. An empty message
 * still reserves the space, and a long message cannot push the tab body far down.
 */
@Composable
private fun StatusMessagePanel(statusMessage: String) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            text = statusMessage,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * The LazyColumn takes weight(1f) inside this column, so the capture content scrolls while the
 * bottom bar below it stays on screen.
 */
@Composable
private fun CaptureScreen(
    modifier: Modifier = Modifier,
    stage: CaptureStage,
    transcriptDraft: String,
    onRecordTap: () -> Unit,
    onCaptureImageTap: () -> Unit,
    onTextEntry: () -> Unit,
    onCaptureLocationTap: () -> Unit,
    onDraftChanged: (String) -> Unit,
    onSaveDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    onOpenJournal: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 8.dp),
        ) {
            item {
                // The caller's callbacks are forwarded unchanged, except that onTextEntry is
                // passed under the name onOpenTextEditor.
                CaptureCardContent(
                    captureStage = stage,
                    onRecordTap = onRecordTap,
                    onCaptureImageTap = onCaptureImageTap,
                    onOpenTextEditor = onTextEntry,
                    onCaptureLocationTap = onCaptureLocationTap,
                    transcriptDraft = transcriptDraft,
                    onDraftChanged = onDraftChanged,
                    onSaveDraft = onSaveDraft,
                    onDiscardDraft = onDiscardDraft,
                )
            }
        }
        // Bottom bar with navigation actions, kept outside the scrolling list.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One color set and one border are built per composition and shared by both
                // buttons, so Journal and Log out always look the same. The outline color at 0.35
                // alpha gives a faint border on a surface-colored button.
                val buttonColors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                )
                val buttonBorder = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
                // Both buttons take weight(1f), so they split the row's width equally, with a 52dp
                // minimum height.
                FilledTonalButton(
                    onClick = onOpenJournal,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    colors = buttonColors,
                    border = buttonBorder,
                ) { Text("Journal") }
                FilledTonalButton(
                    onClick = onLogout,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    colors = buttonColors,
                    border = buttonBorder,
                ) { Text("Log out") }
            }
        }
    }
}

/**
 * The editor is stateless: it shows draft, reports each edit through onDraftChanged, and leaves
 * trimming, saving and closing to the caller's onSave and onClose.
 */
@Composable
private fun TextEntryEditorScreen(
    modifier: Modifier = Modifier,
    draft: String,
    onDraftChanged: (String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Write entry", style = MaterialTheme.typography.titleLarge)
                // The 220dp minimum height gives a multi-line writing area. The field can still
                // grow with its content because only a minimum is set.
                OutlinedTextField(
                    value = draft,
                    onValueChange = onDraftChanged,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 220.dp),
                    label = { Text("Text") },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = onSave,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                    ) { Text("Save Entry") }
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                    ) { Text("Discard") }
                }
            }
        }
    }
}

/**
 * Settings are shown in a LazyColumn with a single item, a card holding the speech language
 * selector.
 */
@Composable
private fun SettingsScreen(
    modifier: Modifier = Modifier,
    speechLanguageTag: String,
    onUseAutomaticSpeechLanguage: () -> Unit,
    onApplySpeechLanguagePreset: (String) -> Unit,
    onUseDeviceSpeechLanguage: () -> Unit,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(bottom = 20.dp),
    ) {
        item {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Speech language", style = MaterialTheme.typography.titleLarge)
                    SpeechLanguageSelector(
                        speechLanguageTag = speechLanguageTag,
                        onUseAutomaticSpeechLanguage = onUseAutomaticSpeechLanguage,
                        onApplySpeechLanguagePreset = onApplySpeechLanguagePreset,
                        onUseDeviceSpeechLanguage = onUseDeviceSpeechLanguage,
                    )
                }
            }
        }
    }
}

@Composable
private fun SpeechLanguageSelector(
    speechLanguageTag: String,
    onUseAutomaticSpeechLanguage: () -> Unit,
    onApplySpeechLanguagePreset: (String) -> Unit,
    onUseDeviceSpeechLanguage: () -> Unit,
) {
    // The list is built once per composition of the selector because remember has no keys. Two
    // entries have a null tag, and only useDevice tells "Device language" apart from "Automatic".
    val languageOptions = remember {
        listOf(
            SpeechLanguageOption(label = "Automatic (device default)", tag = null),
            SpeechLanguageOption(label = "Device language", tag = null, useDevice = true),
            SpeechLanguageOption(label = "Norwegian Bokmal", tag = "nb-NO"),
            SpeechLanguageOption(label = "Norwegian", tag = "no-NO"),
            SpeechLanguageOption(label = "English (US)", tag = "en-US"),
            SpeechLanguageOption(label = "English (UK)", tag = "en-GB"),
            SpeechLanguageOption(label = "Spanish", tag = "es-ES"),
            SpeechLanguageOption(label = "German", tag = "de-DE"),
            SpeechLanguageOption(label = "French", tag = "fr-FR"),
            SpeechLanguageOption(label = "Portuguese", tag = "pt-PT"),
            SpeechLanguageOption(label = "Italian", tag = "it-IT"),
        )
    }
    // The label is recomputed only when the tag changes. A blank tag shows "Automatic (device
    // default)". Otherwise the first case-insensitive tag match wins, so "EN-us" shows "English
    // (US)", and a tag not in the list, such as "sv-SE", shows "Custom language". Entries with a
    // null tag never match, because the safe call yields null and null == true is false.
    val selectedLanguageLabel =
        remember(speechLanguageTag, languageOptions) {
            when {
                speechLanguageTag.isBlank() -> "Automatic (device default)"
                else -> languageOptions.firstOrNull { it.tag?.equals(speechLanguageTag, ignoreCase = true) == true }
                    ?.label
                    ?: "Custom language"
            }
        }
    // Plain remember rather than rememberSaveable, so the menu closes again after a configuration
    // change.
    var expanded by remember { mutableStateOf(false) }
    // The Box wraps both the button and the DropdownMenu, so the menu is anchored to the button's
    // position.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        FilledTonalButton(
            onClick = { expanded = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(selectedLanguageLabel)
                // The caret character reflects the open state and flips when the menu is opened or
                // dismissed.
                Text(if (expanded) "^" else "v")
            }
        }
        // Dismissing the menu by tapping outside only closes it and calls none of the language
        // callbacks.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            languageOptions.forEach { option ->
                DropdownMenuItem(
                    text = { SpeechLanguageOptionText(option) },
                    onClick = {
                        expanded = false
                        when {
                            // The useDevice check must come first. "Device language" also has a
                            // null tag and would otherwise fall into the automatic branch.
                            option.useDevice -> onUseDeviceSpeechLanguage()
                            // A null or blank tag selects the automatic choice. In the else branch
                            // isNullOrBlank has returned false, so the preset callback always
                            // receives a non-blank tag.
                            option.tag.isNullOrBlank() -> onUseAutomaticSpeechLanguage()
                            else -> onApplySpeechLanguagePreset(option.tag)
                        }
                    },
                )
            }
        }
    }
}

/**
 * The menu row shows only the option's label. The tag itself is never displayed.
 */
@Composable
private fun SpeechLanguageOptionText(option: SpeechLanguageOption) {
    Text(option.label)
}

/**
 * An empty queue renders a single placeholder card instead of rows. Otherwise there is one card
 * per entry, keyed by id, so Compose keeps each row's identity when entries are inserted, removed
 * or reordered.
 */
@Composable
private fun QueueScreen(
    modifier: Modifier = Modifier,
    queue: List<PendingVoiceEntry>,
    onRetryEntry: (Long) -> Unit,
    onDeleteEntry: (Long) -> Unit,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(bottom = 20.dp),
    ) {
        if (queue.isEmpty()) {
            item {
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Text("No entries yet.", modifier = Modifier.padding(16.dp))
                }
            }
        } else {
            items(queue, key = { it.id }) { item ->
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // createdAt is taken as epoch milliseconds and converted in the device's
                        // current default zone. The same entry therefore shows a different
                        // wall-clock time if the device zone changes.
                        val createdAt = Instant.ofEpochMilli(item.createdAt)
                            .atZone(ZoneId.systemDefault())
                            .format(timestampFormatter)
                            .replace('T', ' ')
                        Text(createdAt, style = MaterialTheme.typography.labelMedium)
                        // Long transcripts are cut to their first 140 characters with no ellipsis
                        // added. Shorter text, including an empty transcript, is shown as is.
                        Text(item.transcriptText.take(140), style = MaterialTheme.typography.bodyLarge)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            QueueStatusBadge(status = item.status)
                            // Both actions capture this row's id, so a click refers to the entry
                            // shown even if the list changes before the callback runs.
                            QueueActionsRow(
                                status = item.status,
                                onPrimaryClick = { onRetryEntry(item.id) },
                                onSecondaryClick = { onDeleteEntry(item.id) },
                            )
                        }
                        // The error line appears only for a non-blank lastError. The isNullOrBlank
                        // check lets the compiler treat lastError as a non-null String for the
                        // Text call.
                        if (!item.lastError.isNullOrBlank()) {
                            Text(
                                item.lastError,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The primary action is only reachable for the two retryable statuses. For every other status
 * onPrimaryClick is never wired to a button, and only Remove, which uses onSecondaryClick, is
 * shown.
 */
@Composable
internal fun QueueActionsRow(
    status: QueueStatus,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit,
) {
    // Only queued or failed entries can be retried; everything else can just be removed.
    if (status == QueueStatus.QUEUED || status == QueueStatus.FAILED_PERMANENT) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = onPrimaryClick,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Retry") }
            TextButton(
                onClick = onSecondaryClick,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Remove") }
        }
    } else {
        TextButton(
            onClick = onSecondaryClick,
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("Remove") }
    }
}

/**
 * The 999dp corner radius is larger than any chip height, so the corners clamp to half the height
 * and the badge is drawn as a pill. The container and text colors come from the two helpers below,
 * so every status gets a matching pair.
 */
@Composable
internal fun QueueStatusBadge(status: QueueStatus) {
    val containerColor = statusChipContainerColor(status)
    val textColor = statusChipTextColor(status)
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = containerColor,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only POSTED gets the check mark before its label. Every other status shows the label
            // alone.
            if (status == QueueStatus.POSTED) {
                Text(
                    text = "✓",
                    color = textColor,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(
                text = statusChipLabel(status),
                color = textColor,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
    }
}

/**
 * The when lists every status with no else branch. Adding a QueueStatus value therefore fails to
 * compile here, and in the text-color and label helpers, until it is mapped.
 */
@Composable
private fun statusChipContainerColor(status: QueueStatus): Color = when (status) {
    // POSTED uses a fixed ARGB literal instead of a theme color, so it looks the same in light and
    // dark schemes. It is paired with onPrimary text in statusChipTextColor.
    QueueStatus.POSTED -> Color(0xFF1D7A3A)
    QueueStatus.FAILED_PERMANENT -> MaterialTheme.colorScheme.errorContainer
    // All in-progress and waiting statuses share the primary color, so the badge color alone tells
    // apart only posted, failed and everything else.
    QueueStatus.DRAFT,
    QueueStatus.TRANSCRIBE_QUEUED,
    QueueStatus.TRANSCRIBING,
    QueueStatus.QUEUED,
    QueueStatus.POSTING,
    -> MaterialTheme.colorScheme.primary
}

/**
 * Each text color is chosen to sit on the matching container from statusChipContainerColor.
 * FAILED_PERMANENT pairs onErrorContainer with errorContainer, and the rest use onPrimary.
 */
@Composable
private fun statusChipTextColor(status: QueueStatus): Color = when (status) {
    QueueStatus.POSTED -> MaterialTheme.colorScheme.onPrimary
    QueueStatus.FAILED_PERMANENT -> MaterialTheme.colorScheme.onErrorContainer
    QueueStatus.DRAFT,
    QueueStatus.TRANSCRIBE_QUEUED,
    QueueStatus.TRANSCRIBING,
    QueueStatus.QUEUED,
    QueueStatus.POSTING,
    -> MaterialTheme.colorScheme.onPrimary
}

private fun statusChipLabel(status: QueueStatus): String = when (status) {
    QueueStatus.DRAFT -> "Draft"
    // Both transcription statuses collapse to one label, so a user cannot tell them apart in the
    // badge.
    QueueStatus.TRANSCRIBE_QUEUED,
    QueueStatus.TRANSCRIBING,
    -> "Legacy queued"

    QueueStatus.QUEUED -> "Queued"
    QueueStatus.POSTING -> "Uploading"
    // POSTED is the only status shown as "Processed", and QueueStatusBadge adds its check mark.
    QueueStatus.POSTED -> "Processed"
    // "Retry needed" lines up with QueueActionsRow, which offers the Retry button for
    // FAILED_PERMANENT.
    QueueStatus.FAILED_PERMANENT -> "Retry needed"
}
