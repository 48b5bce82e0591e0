/*
 * Runs each user job end to end through MainActivity under Robolectric, with a local journal
 * service stub as the backend. setUp starts a test WorkManager and points the app's base URL at
 * the stub before each test launches the activity. The tests drive the Compose screen by its
 * visible texts, fire speech, camera and page results through Robolectric shadows, and check the
 * outcome in the app's queue, settings and cookies. Every test has to call launch, because
 * tearDown closes the scenario that launch sets.
 */
package com.gallador.journalthis

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.gallador.journalthis.config.AppSettingsRepository
import com.gallador.journalthis.data.QueueStatus
import journalservice.JournalServiceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** One test a job, through MainActivity as the app joins it, against the journal service stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppJobsTest {
    /**
     * The empty rule only lets the tests find and click Compose nodes, because ActivityScenario
     * starts the activity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly started stub.
     */
    private val stub = JournalServiceStub().start()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        // This must run before launch so that sync scheduling finds a WorkManager; the app
        // supplies its configuration only when asked.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The API client and every opened page use this base URL, so all traffic goes to the stub.
        app.appContainer.settingsRepository.setDebugBaseUrl(stub.baseUrl)
    }

    @After
    fun tearDown() {
        scenario.close()
        stub.stop()
    }

    private fun launch(signedIn: Boolean = true) {
        // The cookie is in place before the activity starts, so the first session check already
        // sees a signed-in user.
        if (signedIn) stub.signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText(if (signedIn) "Capture" else "Sign in to continue")
    }

    /**
     * Polls the semantics tree for up to five seconds, because view model updates reach the screen
     * asynchronously.
     */
    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The block runs on the main thread inside the scenario, and its value is carried out through
     * a local variable.
     */
    private fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** The page that the last tap opened: the URL that WebPageActivity's WebView loads. */
    private fun openedPage(): String = onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        // The started intent is replayed into a real WebPageActivity so the test can read the URL
        // its WebView loaded.
        val page = Robolectric.buildActivity(WebPageActivity::class.java, started.intent).setup().get()
        val webView = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Handing back a cancelled result runs MainActivity's page callback, which checks the
        // session again as a Back press would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun signedOutStartShowsSignIn() {
        launch(signedIn = false)
        compose.onNodeWithText("Sign in to continue").assertExists()
    }

    @Test
    fun signInOpensLoginPageAndShowsTabsOnReturn() {
        launch(signedIn = false)
        click("Sign in")
        // Signing in at the stub between the tap and the return means the session check after the
        // page closes finds a session.
        stub.signIn()
        assertEquals("${stub.baseUrl}/login", openedPage())
        waitForText("Queue")
        compose.onNodeWithText("Settings").assertExists()
    }

    @Test
    fun spokenEntryIsReviewedEditedAndSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.appContainer.settingsRepository.setSpeechLanguageTag("nb-NO")
        launch()
        click("Record")
        var recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Checks that the stored language tag is passed to the recogniser as its language.
        assertEquals("nb-NO", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        click("Stop recording")
        // An empty bundle has no results list, which the activity turns into a null transcript.
        recognizer.triggerOnResults(Bundle())
        waitForText("No speech recognized. Please try again.")
        click("Record")
        // Recreating the activity while it is listening destroys it, and that destruction must
        // report the stopped recording.
        scenario.recreate()
        waitForText("Recording stopped.")

        click("Record")
        // The recreated activity makes its own recogniser, so the latest one is fetched again.
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnEndOfSpeech()
        waitForText("Transcribing...")
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("went for a walk"))
        })
        compose.onNodeWithText("went for a walk").performTextReplacement("went for a long walk")
        click("Save")
        waitForText("Queued for upload...")
        // The queued text is the edited draft, not the recogniser's original result.
        assertEquals("went for a long walk", queued().single().transcriptText)
    }

    @Test
    fun writtenEntryIsSaved() {
        launch()
        click("Write text")
        // The discarded draft must not come back when the editor is reopened.
        compose.onNodeWithText("Text").performTextInput("not this")
        click("Discard")
        click("Write text")
        compose.onNodeWithText("not this").assertDoesNotExist()
        compose.onNodeWithText("Text").performTextInput("  Dear diary  ")
        click("Save Entry")
        waitForText("Queued for upload...")
        // Surrounding spaces are trimmed before the entry is queued.
        assertEquals("Dear diary", queued().single().transcriptText)
    }

    @Test
    fun photoIsQueuedAsImageFileAndMissingPhotoFails() {
        launch()
        click("Capture image")
        onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // TakePicturePreview starts an image capture intent and reads the bitmap from the
            // "data" extra of the result.
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        }
        waitForText("Image queued for upload...")
        val entry = queued().single()
        // An image entry stores its photo file path in audioFilePath, and the file must hold data.
        assertTrue(java.io.File(entry.audioFilePath!!).length() > 0)

        click("Capture image")
        // A cancelled capture returns no bitmap, which has to end in the failure message.
        onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        waitForText("Image capture failed.")
    }

    @Test
    fun locationIsQueuedWithCoordinatesAndMapLink() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.9139
            longitude = 10.7522
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        launch()
        click("Capture location")
        waitForText("Location queued for upload...")
        // The expected text has a label line, then the coordinates to six decimals, then a map
        // link built from the same coordinates.
        assertEquals(
            "Location unavailable\nCoordinates: 59.913900, 10.752200\nMap: https://maps.google.com/?q=59.913900,10.752200",
            queued().single().transcriptText,
        )
    }

    @Test
    fun queueTabRetriesAndRemovesEntries() {
        val repository = app.appContainer.queueRepository
        // The entries are seeded in the repository before launch, so the Queue tab shows them on
        // its first draw.
        runBlocking {
            repository.enqueueTranscript("first entry")
            repository.markFailedPermanent(queued().single(), "Content rejected")
        }
        launch()
        click("Queue")
        compose.onNodeWithText("first entry").assertExists()
        compose.onNodeWithText("Content rejected").assertExists()
        compose.onNodeWithText("Retry needed").assertExists()
        click("Retry")
        waitForText("Queued")
        assertEquals(QueueStatus.QUEUED, queued().single().status)
        click("Remove")
        waitForText("No entries yet.")
        assertTrue(queued().isEmpty())
    }

    @Test
    fun settingsLanguageChoiceIsKeptAcrossStarts() {
        launch()
        click("Settings")
        click("Automatic (device default)")
        click("Spanish")
        waitForText("Spanish")
        // A new AppSettingsRepository reads only what was stored, which proves the choice outlives
        // the in-memory instance.
        assertEquals("es-ES", AppSettingsRepository(app).currentSpeechLanguageTag())
    }

    @Test
    fun journalAndPricingOpenTheirPages() {
        // The subscription block is set before launch, so its message shows on the first screen.
        app.appContainer.syncStateStore.setSubscriptionBlocked("Posting needs an active subscription.")
        launch()
        compose.onNodeWithText("Posting needs an active subscription.").assertExists()
        click("Pricing")
        // Each openedPage call consumes one started activity, so the two taps are checked in
        // order.
        assertEquals("${stub.baseUrl}/pricing", openedPage())
        click("Journal")
        assertEquals("${stub.baseUrl}/", openedPage())
    }

    @Test
    fun logOutClearsSessionAndShowsSignIn() {
        launch()
        click("Log out")
        waitForText("Sign in to continue")
        // After logout the stub's cookies must contain no session cookie.
        assertFalse(android.webkit.CookieManager.getInstance().getCookie(stub.baseUrl).orEmpty().contains("mj_sess_"))
    }
}
