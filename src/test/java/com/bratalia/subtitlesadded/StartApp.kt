package com.bratalia.subtitlesadded

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start command (not part of `mvn test`; run it with `mvn -Dtest=StartApp test`): launches the
 * manifest's launcher activity with the app's own Application, runs the main looper for a second as a
 * phone would, and saves the screen shown, with any dialog on top, to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Class.forName returns Class<*>, and buildActivity needs Class<Activity>.
     */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails here when the manifest has no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // setup runs create, start, postCreate, resume and makes the window visible, so the decor
        // view gets a size.
        val controller = Robolectric.buildActivity(cls, launch).setup()
        // Work posted with a delay of up to a second runs before the screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val decor = controller.get().window.decorView
        // Uses the size from the layout done in setup; a zero side would make createBitmap throw.
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        // Real pixels are drawn only because the class uses the NATIVE graphics mode.
        decor.draw(canvas)
        // Only the most recent dialog is drawn. It has its own window, so it is not part of the
        // activity's decor.
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val view = dialog.window!!.decorView
            // The dialog is drawn centred, where a phone shows it by default.
            canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
        }
        // Resolved against the working directory, normally the module root under Maven.
        val out = File("target/screen.png")
        out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${cls.simpleName} saved to ${out.absolutePath}")
    }
}
