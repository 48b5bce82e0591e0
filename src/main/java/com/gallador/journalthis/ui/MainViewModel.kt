/*
 * Holds the screen state for recording, reviewing and queuing journal entries, and turns UI events
 * into repository calls. The UI reads read-only StateFlows, each backed by a private
 * MutableStateFlow that only this class writes. Voice capture is expected to go
 * onRecordStartRequested, then onSpeechTranscribing, then onSpeechResult, and end with saveDraft
 * or discardDraft. Each queuing method stores the entry through the queue repository and, only on
 * success, asks the scheduler for an immediate sync; failures put the exception message into the
 * status. A collector started in init watches queue statuses to reset the status text.
 */
package com.gallador.journalthis.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.gallador.journalthis.auth.AuthRepository
import com.gallador.journalthis.auth.AuthSnapshot
import com.gallador.journalthis.auth.SessionManager
import com.gallador.journalthis.config.AppSettingsRepository
import com.gallador.journalthis.data.PendingVoiceEntry
import com.gallador.journalthis.data.PendingVoiceEntryRepository
import com.gallador.journalthis.data.QueueStatus
import com.gallador.journalthis.sync.SyncScheduler
import com.gallador.journalthis.sync.SyncStateStore

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(
    private val authRepository: AuthRepository,
    private val sessionManager: SessionManager,
    private val settingsRepository: AppSettingsRepository,
    private val queueRepository: PendingVoiceEntryRepository,
    private val syncScheduler: SyncScheduler,
    private val syncStateStore: SyncStateStore,
) : ViewModel() {

    companion object {
        private const val READY_STATUS = "Ready to transcribe"
    }

    /**
     * Last seen status per entry id, used to detect status transitions between queue emissions;
     * only the collector in observeQueueProcessingState reads or writes it.
     */
    private val previousQueueStatuses = mutableMapOf<Long, QueueStatus>()

    /**
     * Sharing stops five seconds after the last subscriber leaves, so brief gaps such as a
     * configuration change keep the upstream alive; this flow is separate from the collection in
     * observeQueueProcessingState.
     */
    val queue: StateFlow<List<PendingVoiceEntry>> = queueRepository.observeQueue()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    /**
     * Collected eagerly and seeded with a synchronous read, so the current tag is available before
     * any emission arrives.
     */
    val speechLanguageTag: StateFlow<String> = settingsRepository.speechLanguageTagFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = settingsRepository.currentSpeechLanguageTag(),
        )

    /**
     * Starts as an all-false snapshot with an empty string until the first probe launched from
     * init completes.
     */
    private val _auth = MutableStateFlow(AuthSnapshot(false, false, false, ""))
    val auth: StateFlow<AuthSnapshot> = _auth.asStateFlow()

    private val _captureStage = MutableStateFlow(CaptureStage.IDLE)
    val captureStage: StateFlow<CaptureStage> = _captureStage.asStateFlow()

    private val _transcriptDraft = MutableStateFlow("")
    val transcriptDraft: StateFlow<String> = _transcriptDraft.asStateFlow()

    private val _statusMessage = MutableStateFlow(READY_STATUS)
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    init {
        refreshAuth()
        observeQueueProcessingState()
    }

    // Resets the status message once any known entry changes to POSTED.
    private fun observeQueueProcessingState() {
        viewModelScope.launch {
            queueRepository.observeQueue().collect { queue ->
                val nextStatuses = HashMap<Long, QueueStatus>(queue.size)
                var hasTransitionToReady = false

                queue.forEach { item ->
                    val prevStatus = previousQueueStatuses[item.id]
                    nextStatuses[item.id] = item.status

                    // Needs a previous status, so an entry first seen already POSTED, and every
                    // entry in the first emission, never triggers the reset; e.g. id 7 seen as
                    // non-POSTED, then POSTED in the next emission, sets the flag.
                    if (prevStatus != null && prevStatus != QueueStatus.POSTED &&
                        item.status == QueueStatus.POSTED
                    ) {
                        hasTransitionToReady = true
                    }
                }

                previousQueueStatuses.clear()
                previousQueueStatuses.putAll(nextStatuses)

                if (hasTransitionToReady) {
                    _statusMessage.value = READY_STATUS
                }
            }
        }
    }

    fun refreshAuth() {
        viewModelScope.launch {
            _auth.value = authRepository.probe()
        }
    }

    fun onRecordStartRequested() {
        _captureStage.value = CaptureStage.LISTENING
        _statusMessage.value = "Listening..."
    }

    fun onSpeechTranscribing() {
        _captureStage.value = CaptureStage.TRANSCRIBING
        _statusMessage.value = "Transcribing..."
    }

    fun onSpeechResult(transcript: String?) {
        // A null transcript becomes an empty string, so null and whitespace-only results both take
        // the empty branch.
        val normalized = transcript?.trim().orEmpty()
        if (normalized.isEmpty()) {
            _captureStage.value = CaptureStage.IDLE
            _statusMessage.value = "No speech recognized. Please try again."
            return
        }

        _captureStage.value = CaptureStage.REVIEW
        _transcriptDraft.value = normalized
        _statusMessage.value = "Review transcript, then save."
    }

    fun onSpeechFailure(message: String) {
        _captureStage.value = CaptureStage.IDLE
        _statusMessage.value = message
    }

    fun onDraftChanged(value: String) {
        _transcriptDraft.value = value
    }

    fun discardDraft() {
        _transcriptDraft.value = ""
        _captureStage.value = CaptureStage.IDLE
        _statusMessage.value = READY_STATUS
    }

    fun saveDraft() {
        // Only the trimmed text is stored; the draft state itself may still hold surrounding
        // whitespace.
        val text = _transcriptDraft.value.trim()
        if (text.isEmpty()) {
            _statusMessage.value = "Transcript cannot be empty."
            return
        }

        viewModelScope.launch {
            runCatching {
                queueRepository.enqueueTranscript(text)
            }.onSuccess {
                _transcriptDraft.value = ""
                _captureStage.value = CaptureStage.IDLE
                _statusMessage.value = "Queued for upload..."
                syncScheduler.enqueueNow()
                // Only this path clears the subscription-blocked flag; the other queuing methods
                // leave it unchanged.
                syncStateStore.clearSubscriptionBlocked()
            }.onFailure {
                _statusMessage.value = it.message ?: "Unable to queue transcript."
            }
        }
    }

    /**
     * Unlike saveDraft, this path leaves the capture stage and transcript draft untouched.
     */
    fun saveWrittenEntry(text: String) {
        val normalized = text.trim()
        if (normalized.isEmpty()) {
            _statusMessage.value = "Text entry cannot be empty."
            return
        }

        viewModelScope.launch {
            runCatching {
                queueRepository.enqueueTranscript(normalized)
            }.onSuccess {
                _statusMessage.value = "Queued for upload..."
                syncScheduler.enqueueNow()
            }.onFailure {
                _statusMessage.value = it.message ?: "Unable to queue text entry."
            }
        }
    }

    fun queueImageEntry(imageFilePath: String) {
        val pathValue = imageFilePath.trim()
        if (pathValue.isEmpty()) {
            _statusMessage.value = "Image capture failed."
            return
        }

        viewModelScope.launch {
            runCatching {
                // Image entries are queued with an empty caption; only the trimmed path is stored.
                queueRepository.enqueueImageEntry(caption = "", imageFilePath = pathValue)
            }.onSuccess {
                _statusMessage.value = "Image queued for upload..."
                syncScheduler.enqueueNow()
            }.onFailure {
                _statusMessage.value = it.message ?: "Unable to queue image entry."
            }
        }
    }

    fun queueLocationEntry(locationLabel: String, latitude: Double, longitude: Double) {
        // A blank label is replaced by a fixed placeholder so the first line of the entry is never
        // empty.
        val labelValue = locationLabel.trim().ifBlank { "Location unavailable" }
        // Locale.US keeps a dot as the decimal separator whatever the device locale; six decimals
        // round, e.g. 59.9138688 becomes 59.913869.
        val latText = String.format(Locale.US, "%.6f", latitude)
        val lonText = String.format(Locale.US, "%.6f", longitude)
        val mapLink = "https://maps.google.com/?q=${latText},${lonText}"
        // The location is stored as a plain text entry of three newline-separated lines: label,
        // coordinates, and a map link built from the same formatted values.
        val compositeText = "$labelValue\nCoordinates: $latText, $lonText\nMap: $mapLink"

        viewModelScope.launch {
            runCatching {
                queueRepository.enqueueTranscript(compositeText)
            }.onSuccess {
                _statusMessage.value = "Location queued for upload..."
                syncScheduler.enqueueNow()
            }.onFailure {
                _statusMessage.value = it.message ?: "Unable to queue location entry."
            }
        }
    }

    fun retryEntry(id: Long) {
        viewModelScope.launch {
            // A false result leaves the status unchanged and schedules no sync.
            val changed = queueRepository.retryNow(id)
            if (changed) {
                _statusMessage.value = "Queued for upload..."
                syncScheduler.enqueueNow()
            }
        }
    }

    fun deleteEntry(id: Long) {
        viewModelScope.launch {
            // When nothing was deleted the status is left as it was.
            val deleted = queueRepository.deleteEntry(id)
            if (deleted) {
                _statusMessage.value = "Queued note deleted."
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            sessionManager.clearSessionCookies()
            _statusMessage.value = "Logged out."
            // Runs after the cookies are cleared, so the new probe reflects the logged-out
            // session; it launches its own coroutine.
            refreshAuth()
        }
    }

    fun useAutomaticSpeechLanguage() {
        // Passes an empty tag; the status depends only on whether the repository accepted it.
        val updated = settingsRepository.setSpeechLanguageTag("")
        _statusMessage.value = if (updated) {
            READY_STATUS
        } else {
            "Invalid language tag."
        }
    }

    fun applySpeechLanguagePreset(tag: String) {
        val updated = settingsRepository.setSpeechLanguageTag(tag)
        _statusMessage.value = if (updated) {
            READY_STATUS
        } else {
            "Invalid language tag. Use format like nb-NO or es-ES."
        }
    }

    fun useDeviceSpeechLanguage() {
        // The default locale is turned into a BCP 47 tag such as en-US and goes through the same
        // validation as a preset.
        val deviceTag = Locale.getDefault().toLanguageTag()
        applySpeechLanguagePreset(deviceTag)
    }
}
