/*
 * Launches the app's launcher activity under Robolectric with native graphics, asserts that the
 * action bar subtitle names the sample file with four cards, then draws the whole window into a
 * PNG at target/start.png that nothing compares.
 */
package com.evlarix.v05

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the launcher activity as Android would and saves a picture of its window. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun firstStartInstallsTheSampleAndListsItsCards() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup() carries the activity through create, start, resume and visible, so its window is
        // laid out and has a size before it is drawn.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()

        assertEquals("sample.dbs (4 cards)", activity.supportActionBar!!.subtitle)

        val window = activity.window.decorView
        // createBitmap throws if the window's width or height is zero.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
