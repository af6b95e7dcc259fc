/*
 * The start command (README): the stand-in server on a free local port and the app's own
 * MainActivity under Robolectric, pointed at it. Prints the text the first screen shows and saves
 * a screenshot to target/start.png. Surefire leaves it out of the test run; -Dtest=Start runs it.
 */
package io.callevan.popravim

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun start() {
        launch(System.getProperty("email"))
        waitFor("the first screen") { vm.ready && !vm.busy }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        val shot = File("target/start.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(image))
            shot.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${shot.absolutePath}")
    }
}
