/*
 * Starts VideoPlayActivity from an intent carrying a "video_path" extra and checks that the
 * PlayerView's player holds that path as its current item and is set to play. A second intent
 * delivered through newIntent must add a second item to the same player, and clicking the close
 * view must finish the activity.
 */
package com.bratalia.subtitlesadded.activity

import android.app.Application
import android.content.Intent
import android.view.View
import com.bratalia.subtitlesadded.R
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoPlayActivityTest {

    @Test
    fun playsTheFileAddsANewOneAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val first = File(app.cacheDir, "a.mp4").apply { writeBytes(ByteArray(16)) }
        val intent = Intent(app, VideoPlayActivity::class.java).putExtra("video_path", first.path)
        val controller = Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup()
        val activity = controller.get()
        val player = activity.findViewById<PlayerView>(R.id.play_player_view).player!!
        assertEquals(first.path, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertTrue(player.playWhenReady)

        // b.mp4 is never written; a count of 2 shows the new path was queued after the first one
        // rather than replacing it.
        controller.newIntent(Intent().putExtra("video_path", File(app.cacheDir, "b.mp4").path))
        assertEquals(2, player.mediaItemCount)

        activity.findViewById<View>(R.id.play_close).performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }
}
