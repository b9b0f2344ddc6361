package br.com.pelnemex.trancentrar.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import br.com.pelnemex.trancentrar.MainActivity
import br.com.pelnemex.trancentrar.stub.startStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`surefire:test@screen`, never part of the test run): starts the stand-in server on
 * loopback, launches MainActivity against it under Robolectric, waits for the first screen, writes its picture to
 * target/screen.png, prints the texts on it and stops the server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLauncher {
    private val server = startStubServer()

    init {
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        System.setProperty("trancentrar.apiBaseUrl", "http://127.0.0.1:$port")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        rule.waitUntil(10_000) { rule.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
        val view = rule.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(picture)) }
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen at ${System.getProperty("trancentrar.apiBaseUrl")}, written to target/screen.png; its texts:")
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
        server.stop(0, 0)
    }
}
