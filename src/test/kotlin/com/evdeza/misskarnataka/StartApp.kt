package com.evdeza.misskarnataka

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.stubs.FakeAndroidKeyStore
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test: surefire runs it only when asked with -Dtest=StartApp). It plays the host:
 * starts the backend stand-in, installs the keystore stand-in, points the app at the stand-in,
 * launches MainActivity under Robolectric, lets the splash route, then prints the texts on screen
 * and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Order 0 so the server and the keystore are ready before the compose rule launches
     * MainActivity. Unlike TestSupport, nothing is reset here.
     */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // Must be set before RetrofitClient first reads mk.api.root.
            System.setProperty("mk.api.root", BackendStub.start())
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The splash routes either to the welcome screen or to Home, so either text counts. Gives
        // up after 15 s.
        app.waitUntil(15_000) { app.onAllNodesWithText("Begin your journey", substring = true).fetchSemanticsNodes().isNotEmpty() ||
            app.onAllNodesWithText("Home").fetchSemanticsNodes().isNotEmpty() }
        app.waitForIdle()
        // The unmerged tree lists texts that merged nodes would otherwise fold together.
        val texts = app.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("== On screen ==")
        texts.forEach(::println)
        val view = app.activity.window.decorView
        // The class's NATIVE graphics mode is what makes draw() below produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the working directory of the test run.
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Picture: ${png.absolutePath} ==")
    }
}
