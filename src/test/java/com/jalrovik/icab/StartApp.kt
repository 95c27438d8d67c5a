package com.jalrovik.icab

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.jalrovik.icab.mobile.MainActivity
import com.jalrovik.icab.test.IcabTestRunner
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream

/**
 * The start (not a test: the README's start command runs it): the runner starts the backend
 * replacement and points the app at it, then MainActivity is launched under Robolectric; this prints
 * the app's start log and the texts of the first screen, and saves a screenshot to target/start.png.
 */
@RunWith(IcabTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        ShadowLog.getLogs().filter { it.tag == "OtpAppHash" }.forEach { println("LOG ${it.tag}: ${it.msg}") }
        val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
        val texts = rule.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text.replace('\n', ' ') } }
        println("SCREEN: " + texts.joinToString(" | "))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT target/start.png ${bitmap.width}x${bitmap.height}")
        stopKoin()
    }
}
