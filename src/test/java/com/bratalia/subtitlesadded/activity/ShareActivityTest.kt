/*
 * Tests the screen shown for a saved video. setUp writes a 2048-byte clip.mp4 into the save
 * folder. start opens ShareActivity with that path and flushes data binding so the labels hold the
 * name and size. The tests then drive rename, share, play and close through the binding's views,
 * and the rename test also reads the home screen's works list from appViewModel.
 */
package com.bratalia.subtitlesadded.activity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.bratalia.base.BaseApp
import com.bratalia.subtitlesadded.R
import com.dalnolin.mediakit.util.VideoFileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApp::class)
class ShareActivityTest {

    private lateinit var video: File

    @Before
    fun setUp() {
        File(VideoFileManager.getSaveDir()).mkdirs()
        video = File(VideoFileManager.getSaveDir(), "clip.mp4")
        video.writeBytes(ByteArray(2048))
    }

    private fun start(): ShareActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ShareActivity::class.java)
            .putExtra("video_path", video.path)
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        // Data binding applies changes on a later frame, so pending bindings run now, before the
        // text views are read.
        activity.mDatabind.executePendingBindings()
        return activity
    }

    @Test
    fun showsNameAndSize() {
        val binding = start().mDatabind
        assertEquals("clip", binding.titleLabel.text.toString())
        // 2048 bytes shows as 2048 / 1024 = 2.00 with two decimals.
        assertEquals("大小:2.00KB", binding.messageText.text.toString())
    }

    @Test
    fun renameRefusesEmptyAndExistingNamesThenRenamesInSaveFolder() {
        File(VideoFileManager.getSaveDir(), "taken.mp4").writeBytes(ByteArray(1))
        val activity = start()
        activity.mDatabind.footerText.performClick()
        // The same dialog stays open across all three attempts, so its field and save button are
        // looked up once.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = dialog.findViewById<EditText>(R.id.dialog_msg_et)
        val save = dialog.findViewById<View>(R.id.dialog_save_tv)

        input.setText("")
        save.performClick()
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast())
        input.setText("taken")
        save.performClick()
        assertEquals("名称已存在", ShadowToast.getTextOfLatestToast())
        // Both refusals leave the file in place and the dialog showing.
        assertTrue(video.exists() && dialog.isShowing)

        input.setText("holiday")
        save.performClick()
        // Flushes the binding again so the title shows the new name.
        activity.mDatabind.executePendingBindings()
        assertFalse(video.exists() || dialog.isShowing)
        assertTrue(File(VideoFileManager.getSaveDir(), "holiday.mp4").exists())
        assertEquals("holiday", activity.mDatabind.titleLabel.text.toString())
        // the home screen's works list is reloaded with the new name
        repeat(100) { if (activity.appViewModel.worksList.value == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // worksList fills asynchronously. The loop gives it up to 100 rounds of a 20 ms sleep and
        // a looper drain, and the !! fails if it stayed null.
        val works = activity.appViewModel.worksList.value!!.map { it.fileName }
        assertTrue("holiday" in works && "clip" !in works)
    }

    @Test
    fun sharesThroughChooserPlaysAndGoesBack() {
        val activity = start()
        activity.mDatabind.shareButton.performClick()
        // Starts are taken one at a time, so the chooser and then the player are read in turn.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.bratalia.subtitlesadded.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        // The play card starts VideoPlayActivity with the same path extra, and the close icon
        // finishes the screen.
        activity.mDatabind.cardView.performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayActivity::class.java.name, play.component!!.className)
        assertEquals(video.path, play.getStringExtra("video_path"))

        activity.mDatabind.closeIcon.performClick()
        assertTrue(activity.isFinishing)
    }
}
