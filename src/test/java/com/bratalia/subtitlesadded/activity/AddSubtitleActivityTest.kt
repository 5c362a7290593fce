/*
 * Drives the subtitle editor through its own views under Robolectric with native graphics. The
 * @Before registers metadata so the clip path reads as a 10 s 1280x720 video. open builds the
 * activity from an intent carrying that path and advances the looper past startup. Tests then
 * click buttons and read views. The draft tests poll the database for the row written after the
 * back-confirm dialog, so they initialise DBRepository first.
 */
package com.bratalia.subtitlesadded.activity

import android.content.Intent
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.model.DBRepository
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle
import com.bratalia.subtitlesadded.view.sub.BubbleView
import com.bratalia.subtitlesadded.view.sub.SubPanelView
import com.bratalia.subtitlesadded.view.sub.SubViewGroup
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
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

    /** A 10 s 1280x720 clip. */
    @Before
    fun clip() {
        // All three keys go against the same data source that open passes as video_path, so the
        // editor reads this duration and size for it.
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "10000", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1280",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "720")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), key, value) }
    }

    /**
     * The font test passes a saved draft's uuid here as video_uuid to reopen that draft.
     */
    private fun open(uuid: String? = null): AddSubtitleActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AddSubtitleActivity::class.java)
            .putStringArrayListExtra("video_path", arrayListOf(path)).putExtra("video_uuid", uuid)
        val activity = Robolectric.buildActivity(AddSubtitleActivity::class.java, intent).setup().get()
        // Advances main-looper time by 1.1 s so delayed startup work has run before views are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        return activity
    }

    /**
     * Adds a subtitle, opens the style panel, selects tab 4 and clicks font row 1. The idle lets
     * the selected tab fill its list before the holder at position 1 is looked up; that lookup
     * fails with !! if the holder is missing.
     */
    private fun addWithFont(activity: AddSubtitleActivity) {
        activity.findViewById<View>(R.id.add_subtitle).performClick()
        activity.findViewById<View>(R.id.add_style).performClick()
        activity.findViewById<TabLayout>(R.id.panel_two_tab).getTabAt(4)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<RecyclerView>(R.id.panel_font_recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
    }

    private fun backAndConfirmSaves(activity: AddSubtitleActivity): VideoSubtitle {
        // The table is emptied on a joined worker thread first, so single() below sees only the
        // row this save writes.
        thread { DBRepository.subtitleDao.clearSub() }.join()
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_agree_tv).performClick()
        var rows: List<VideoSubtitle> = emptyList()
        var tries = 0
        // The save finishes off the main thread. Each of up to 100 rounds advances the looper 50
        // ms and re-reads all rows. single() fails if no row, or more than one, arrived.
        while (rows.isEmpty() && tries++ < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            thread { rows = DBRepository.subtitleDao.getAllSub() ?: emptyList() }.join()
        }
        return rows.single()
    }

    @Test
    fun openAddAndSaveDraftOnBack() {
        DBRepository.init(RuntimeEnvironment.getApplication()) // done by the home screen before it opens the editor
        val activity = open()
        assertEquals(path, activity.findViewById<SubPanelView>(R.id.add_sub_panel).getPath())

        activity.findViewById<View>(R.id.add_subtitle).performClick()
        val group = activity.findViewById<SubViewGroup>(R.id.add_sub_container)
        assertEquals(1, group.childCount)

        val row = backAndConfirmSaves(activity)
        assertEquals(path, row.path)
        assertEquals(true, row.json.contains("字幕添加"))
    }

    @Test
    fun aChosenFontIsSavedAndComesBackWithItsTypeface() {
        DBRepository.init(RuntimeEnvironment.getApplication())
        val activity = open()
        addWithFont(activity)
        val row = backAndConfirmSaves(activity)
        assertEquals(true, row.json.contains("Kuhei"))

        // Reopening with the saved uuid must restore a non-null typeface in both the bubble's font
        // and the panel's text item, not just the name.
        val reopened = open(row.uuid.toString())
        val bubble = reopened.findViewById<SubViewGroup>(R.id.add_sub_container).getOperationView(0) as BubbleView
        val font = bubble.bubbleParams!!.configure.paneFontBean
        assertEquals("Kuhei", font.name)
        assertNotNull(font.typeface)
        assertNotNull(reopened.findViewById<SubPanelView>(R.id.add_sub_panel).getListTextItem().single().typeface)
    }

    @Test
    fun theSubtitleLayerCoversThePictureOnly() {
        val activity = open()
        val video = activity.findViewById<View>(R.id.add_sub_video_view)
        val group = activity.findViewById<SubViewGroup>(R.id.add_sub_container)
        // 1280/720 ≈ 1.78 must hold within 0.02. The subtitle container must match the video
        // view's position and size exactly.
        assertEquals(16f / 9, video.width.toFloat() / video.height, 0.02f)
        assertEquals(listOf(video.left, video.top, video.width, video.height), listOf(group.left, group.top, group.width, group.height))

        // a bubble near the picture's bottom edge is exported near the frame's bottom (-1 in GL terms)
        activity.findViewById<View>(R.id.add_subtitle).performClick()
        (group.getOperationView(0) as BubbleView).setCenterY(group.height * 0.95f)
        // transform[1] is the exported vertical position. A bubble at 0.95 of the layer height
        // gives 1 - 2 × 0.95 = -0.9, checked within 0.011.
        val y = activity.findViewById<SubPanelView>(R.id.add_sub_panel).getListTextItem().single().transform[1]
        assertEquals(-0.9f, y, 0.011f)
    }

    @Test
    fun exportThatCannotEncodeShowsTheToast() {
        val activity = open()
        addWithFont(activity)
        // a loaded video makes updateTextItems succeed, so the toast below is MediaKit's failure path
        assertEquals(1, activity.mViewModel.videoList.size)
        activity.mDatabind.confirmText.performClick()
        // Waits up to 100 rounds for any toast. Each round advances the looper 50 ms and sleeps 10
        // ms of real time so work on other threads can post back.
        var tries = 0
        while (ShadowToast.getTextOfLatestToast() == null && tries++ < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertEquals("字幕保存失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theBackGestureExclusionCoversThePanelInItsOwnCoordinates() {
        val activity = open()
        val view = activity.findViewById<View>(R.id.add_sub_gesture_view)
        assertTrue(view.top > 0) // the panel sits at the bottom of the screen
        // The single exclusion rect equals the view's bounds in its own coordinates, starting at
        // 0,0, even though the view sits below the top.
        assertEquals(listOf(Rect(0, 0, view.width, view.height)), view.systemGestureExclusionRects)
    }
}
