/*
 * HOST LAUNCHER for the start command (README): runs the app under Robolectric, its Android host here,
 * as a user opens it. It starts the journal service stand-in, points the base-URL setting at it,
 * launches MainActivity, prints the texts on the screen and writes target/screen.png.
 * Not a test: surefire runs it only when it is named (-Dtest=StartApp).
 */
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallador.journalthis.JournalThisApplication
import com.gallador.journalthis.MainActivity
import java.io.File
import journalservice.JournalServiceStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = JournalServiceStub().start()
        val app = ApplicationProvider.getApplicationContext<JournalThisApplication>()
        app.appContainer.settingsRepository.setDebugBaseUrl(stub.baseUrl)
        println("Journal service stand-in at ${stub.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            println("Texts on the screen:")
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println("  ${it.text}") }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(screen))
                val png = File("target/screen.png")
                png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written to ${png.absolutePath}")
            }
        }
        stub.stop()
    }
}
