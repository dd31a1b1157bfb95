/*
 * Starts MainActivity on the sample data in a 360x640 dp window with native graphics and waits for
 * the dashboard's adapter to hold items. It then prints the window's texts and renders the decor
 * view into target/screen.png. Finally it checks that a few known titles appear among the texts.
 */
package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.Canvas
import cz.jalmevel.cityguide.fragment.DashboardFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: also the README's start command, which prints the screen's texts and writes target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class MainActivityTest {
    @Test
    fun startsOnTheDashboard() = DataServer().use { server ->
        importSample(server)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.supportFragmentManager.findFragmentById(R.id.container)
        // The elvis operator binds tighter than >, so a null adapter counts as 0 and the wait goes
        // on until items arrive.
        idleUntil { (screen as DashboardFragment).w.adapter?.itemCount ?: 0 > 0 }
        val root = activity.window.decorView
        val texts = root.texts()
        println("Screen texts: $texts")
        // Native graphics mode makes draw() produce real pixels. PNG is lossless, so it ignores
        // the quality value 100.
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also {
            root.draw(Canvas(it))
            File("target/screen.png").outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        assertTrue(texts.containsAll(listOf("Akce", "Přehled", "Oblíbené")))
    }
}
