/*
 * Turns taps on MainAppScreen into Android work and feeds the outcomes back to MainViewModel,
 * whose flows the screen is drawn from. Recording uses a SpeechRecognizer that is made on first
 * use and kept for the activity's life, and its listener calls move the view model through its
 * capture stages. Photos are written as JPEG files in app storage and queued by path. Locations
 * come from the last known fix and get a label on an IO coroutine before they are queued. Service
 * pages open in WebPageActivity, and coming back from one makes the view model check the session
 * again.
 */
package com.gallador.journalthis

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.gallador.journalthis.auth.SessionManager
import com.gallador.journalthis.ui.CaptureStage
import com.gallador.journalthis.ui.MainViewModel
import com.gallador.journalthis.ui.MainViewModelFactory
import com.gallador.journalthis.ui.screen.MainAppScreen
import com.gallador.journalthis.ui.theme.JournalThisTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hosts MainAppScreen and joins its actions to Android: speech recognition, the camera app, the
 * location service and the service's web pages in WebPageActivity.
 */
class MainActivity : ComponentActivity() {
    /**
     * Read from the Application on every access; the Application sets it in its own onCreate,
     * which runs before any activity is created.
     */
    private val container: AppContainer
        get() = (application as JournalThisApplication).appContainer

    /**
     * The factory runs only when no ViewModel is retained for this activity, so a recreated
     * activity keeps the same view model, and the SessionManager built here is made only at that
     * point.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModelFactory(
            authRepository = container.authRepository,
            sessionManager = SessionManager(),
            settingsRepository = container.settingsRepository,
            queueRepository = container.queueRepository,
            syncScheduler = container.syncScheduler,
            syncStateStore = container.syncStateStore,
        )
    }

    /**
     * Stays null until the first recording in this activity instance; onDestroy relies on that to
     * tell whether this instance ever recorded.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    /**
     * A refusal goes through the view model rather than a toast, so the capture stage and status
     * message are updated as for any other speech failure.
     */
    private val recordPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startListening() else viewModel.onSpeechFailure("Microphone permission is needed to record.")
    }

    /**
     * Either the fine or the coarse grant is enough, because any true value in the result map
     * leads to a capture.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.containsValue(true)) captureLocation() else showMessage("Location permission is needed.")
        }

    /**
     * A cancelled capture gives a null bitmap, which is passed on as an empty path; the tests
     * expect the view model to show "Image capture failed." for it.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        viewModel.queueImageEntry(photo?.let(::savePhoto).orEmpty())
    }

    // Coming back from a service page probes the session again.
    private val openPage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Runs whatever the result code is, because closing the page with Back still returns a
        // result here.
        viewModel.refreshAuth()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // collectAsStateWithLifecycle collects only while the activity is at least started, so the
        // screen redraws from the view model's current values each time it comes back.
        setContent {
            val auth by viewModel.auth.collectAsStateWithLifecycle()
            val speechLanguageTag by viewModel.speechLanguageTag.collectAsStateWithLifecycle()
            val statusMessage by viewModel.statusMessage.collectAsStateWithLifecycle()
            val captureStage by viewModel.captureStage.collectAsStateWithLifecycle()
            val transcriptDraft by viewModel.transcriptDraft.collectAsStateWithLifecycle()
            val queue by viewModel.queue.collectAsStateWithLifecycle()
            JournalThisTheme {
                MainAppScreen(
                    auth = auth,
                    speechLanguageTag = speechLanguageTag,
                    statusMessage = statusMessage,
                    captureStage = captureStage,
                    transcriptDraft = transcriptDraft,
                    queue = queue,
                    onRecordTap = ::onRecordTap,
                    onCaptureImageTap = { takePicture.launch(null) },
                    onCaptureLocationTap = {
                        locationPermission.launch(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        )
                    },
                    onDraftChanged = viewModel::onDraftChanged,
                    onSaveDraft = viewModel::saveDraft,
                    onDiscardDraft = viewModel::discardDraft,
                    onSaveTextEntry = viewModel::saveWrittenEntry,
                    onUseAutomaticSpeechLanguage = viewModel::useAutomaticSpeechLanguage,
                    onApplySpeechLanguagePreset = viewModel::applySpeechLanguagePreset,
                    onUseDeviceSpeechLanguage = viewModel::useDeviceSpeechLanguage,
                    onRetryEntry = viewModel::retryEntry,
                    onDeleteEntry = viewModel::deleteEntry,
                    onOpenLogin = { openServicePage("/login") },
                    onOpenJournal = { openServicePage("/") },
                    onOpenBilling = { openServicePage("/pricing") },
                    onLogout = viewModel::logout,
                )
            }
        }
    }

    override fun onDestroy() {
        // The recogniser is released first. The view model outlives a recreate, so its stage still
        // reads LISTENING or TRANSCRIBING if a recording was running and has to be closed off
        // explicitly.
        speechRecognizer?.destroy()
        // The recogniser goes with this activity, so a recording it was taking ends here as well.
        val stage = viewModel.captureStage.value
        // The null check limits this to an instance that actually started recording, so destroying
        // an activity that never recorded leaves the stage alone.
        if (speechRecognizer != null && (stage == CaptureStage.LISTENING || stage == CaptureStage.TRANSCRIBING)) {
            viewModel.onSpeechFailure("Recording stopped.")
        }
        super.onDestroy()
    }

    private fun onRecordTap() {
        when {
            // A second tap while listening only asks the recogniser to stop; the outcome still
            // arrives through onResults or onError on the listener.
            viewModel.captureStage.value == CaptureStage.LISTENING -> speechRecognizer?.stopListening()
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startListening()
            else -> recordPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun startListening() {
        // The recogniser is reused across recordings, and the listener is attached once when it is
        // created.
        val recognizer = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            it.setRecognitionListener(speechListener)
            speechRecognizer = it
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        val languageTag = viewModel.speechLanguageTag.value
        // A blank tag leaves the language to the recogniser's default; a tag such as nb-NO is
        // passed as EXTRA_LANGUAGE, which the tests check.
        if (languageTag.isNotBlank()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
        // The view model moves to its recording stage before the recogniser starts, so any
        // listener callback that follows lands on a stage that has already been set.
        viewModel.onRecordStartRequested()
        recognizer.startListening(intent)
    }

    /**
     * Only end of speech, errors and final results change state; end of speech moves the stage to
     * transcribing while the recogniser works out the text.
     */
    private val speechListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = viewModel.onSpeechTranscribing()
        override fun onError(error: Int) = viewModel.onSpeechFailure("Speech recognition failed (error $error).")
        // Only the first hypothesis is used. A bundle without the results list gives null, which
        // the tests expect to show as "No speech recognized. Please try again."
        override fun onResults(results: Bundle?) =
            viewModel.onSpeechResult(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull())
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    private fun savePhoto(photo: Bitmap): String {
        // The file goes in app-private storage under a name stamped with the current time.
        val file = File(filesDir, "photo_${System.currentTimeMillis()}.jpg")
        // JPEG at quality 90; use closes the stream even if compress throws.
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The path is what the queue stores for an image entry, and SyncEngine later reads it back
        // to upload the file.
        return file.path
    }

    private fun captureLocation() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        val location: Location? = try {
            // No new fix is requested; the first enabled provider that holds a cached location
            // wins. A SecurityException from a revoked permission counts the same as having no
            // location.
            manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        } catch (denied: SecurityException) {
            null
        }
        if (location == null) {
            showMessage("Location unavailable.")
            return
        }
        // Geocoder lookups block, so they run on IO. Any failure, or no address found, gives an
        // empty label, and the entry is still queued with its coordinates.
        lifecycleScope.launch(Dispatchers.IO) {
            val label = runCatching {
                @Suppress("DEPRECATION")
                Geocoder(this@MainActivity).getFromLocation(location.latitude, location.longitude, 1)
                    ?.firstOrNull()?.getAddressLine(0)
            }.getOrNull().orEmpty()
            viewModel.queueLocationEntry(label, location.latitude, location.longitude)
        }
    }

    private fun openServicePage(path: String) {
        // Stored base URLs have no trailing slash, for example a typed value ending in 8080/ is
        // kept without the slash, so each path here starts with a slash.
        val url = container.settingsRepository.currentBaseUrl() + path
        openPage.launch(Intent(this, WebPageActivity::class.java).putExtra(WebPageActivity.EXTRA_URL, url))
    }

    private fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
