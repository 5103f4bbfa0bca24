/*
 * Renders the TV main screen to a PNG and asserts nothing. MainActivityTV is built in a 960x540 dp
 * landscape tvdpi configuration with native graphics, so drawing the decor view yields real
 * pixels.
 */
package com.obsatec.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.obsatec.android.activity.MainActivityTV
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command: builds MainActivityTV through Robolectric and draws its window into target/main-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class MainScreenLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivityTV::class.java).setup().get()
        // Twenty idles of 100 ms, two seconds of looper time in all, let posted layout and loading
        // work run before drawing.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the test's working directory, so it is made absolute for the
        // printed line.
        val file = File("target/main-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen: $file")
    }
}
