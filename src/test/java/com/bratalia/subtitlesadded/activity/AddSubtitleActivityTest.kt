package com.bratalia.subtitlesadded.activity

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.model.DBRepository
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle
import com.bratalia.subtitlesadded.view.sub.SubPanelView
import com.bratalia.subtitlesadded.view.sub.SubViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import kotlin.concurrent.thread

/** Jobs 1, 3 and 6 from the screen itself: open with a video, add a subtitle, back → confirm → draft row. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddSubtitleActivityTest {
    private val path = "/sdcard/clip.mp4"

    @Test
    fun openAddAndSaveDraftOnBack() {
        DBRepository.init(RuntimeEnvironment.getApplication()) // done by the home screen before it opens the editor
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000"
        )
        val intent = Intent(RuntimeEnvironment.getApplication(), AddSubtitleActivity::class.java)
            .putStringArrayListExtra("video_path", arrayListOf(path))
        val activity = Robolectric.buildActivity(AddSubtitleActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(path, activity.findViewById<SubPanelView>(R.id.add_sub_panel).getPath())

        activity.findViewById<View>(R.id.add_subtitle).performClick()
        val group = activity.findViewById<SubViewGroup>(R.id.add_sub_container)
        assertEquals(1, group.childCount)

        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_agree_tv).performClick()
        var rows: List<VideoSubtitle> = emptyList()
        var tries = 0
        while (rows.isEmpty() && tries++ < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            thread { rows = DBRepository.subtitleDao.getAllSub() ?: emptyList() }.join()
        }
        assertEquals(path, rows.single().path)
        assertEquals(true, rows.single().json.contains("字幕添加"))
    }

    @Test
    fun exportThatCannotEncodeShowsTheToast() {
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000"
        )
        val intent = Intent(RuntimeEnvironment.getApplication(), AddSubtitleActivity::class.java)
            .putStringArrayListExtra("video_path", arrayListOf(path))
        val activity = Robolectric.buildActivity(AddSubtitleActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        activity.findViewById<View>(R.id.add_subtitle).performClick()
        // a loaded video makes updateTextItems succeed, so the toast below is MediaKit's failure path
        assertEquals(1, activity.mViewModel.videoList.size)
        activity.mDatabind.confirmText.performClick()
        var tries = 0
        while (ShadowToast.getTextOfLatestToast() == null && tries++ < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertEquals("字幕保存失败", ShadowToast.getTextOfLatestToast())
    }
}
