/*
 * Builds a bare AppCompatActivity holding a 300 px SubViewGroup above a SubPanelView, links the
 * two, and gives the panel a 10000 ms clip whose duration is also registered with
 * ShadowMediaMetadataRetriever. Every seek commit is collected in seeks. addAt() adds a subtitle
 * at a chosen current time and returns the group's newest child, so most tests work through the
 * panel's own add button, EditText, OK button and timeline sliders. They then check that the
 * bubble, the panel's parameter and text-item lists and the range sliders agree. The last tests
 * use SubViewGroup, the frame adapter and Gson directly.
 */
package com.bratalia.subtitlesadded.view.sub

import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.bean.sub.PanelAnimationBean
import com.bratalia.subtitlesadded.bean.sub.SubConfigure
import com.bratalia.subtitlesadded.view.timeline.VideoFrameAdapter
import com.dalnolin.mediakit.bubble.BubbleViewParams
import com.dalnolin.mediakit.render.text.GlTextAnimationType
import com.dalnolin.mediakit.timeline.VideoProgressController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The editor's panel, timeline and bubble layer outside the activity (jobs 3-5 and their rules). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubEditorTest {
    private val path = "/sdcard/clip.mp4"
    private lateinit var group: SubViewGroup
    private lateinit var panel: SubPanelView
    private val seeks = ArrayList<Long>()

    @Before
    fun setUp() {
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000"
        )
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val activity = controller.get()
        activity.setTheme(R.style.AppTheme)
        group = SubViewGroup(activity)
        panel = SubPanelView(activity)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.addView(group, ViewGroup.LayoutParams.MATCH_PARENT, 300)
        root.addView(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        activity.setContentView(root)
        panel.setSubViewGroup(group)
        panel.setVideoSource(path, 640, 360, 10000)
        panel.setVideoProgressSeekListener(object : VideoProgressController.VideoProgressSeekListener {
            override fun onSeekBegin(time: Long) {}
            override fun onSeekCommit(position: Long) { seeks += position }
        })
        controller.start().resume().visible()
        idle()
    }

    // Short steps: the edit panel fills its lists 500 ms after it is built, and their item views
    // need the app's data-binding mapper, which compiles only with the other screens' bindings.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))

    private fun addAt(timeMs: Long): BubbleView {
        panel.setVideoCurrentTime(timeMs)
        panel.findViewById<View>(R.id.add_subtitle).performClick()
        idle()
        // The new bubble is taken as the group's last child, so this relies on adds being
        // appended.
        return group.getOperationView(group.childCount - 1) as BubbleView
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    @Test
    fun newSubtitleTakesTwoSecondsClippedToTheVideo() {
        // Each new subtitle spans 2000 ms. At 0 it is 0-2000. At 9000 the end is clipped to the
        // 10000 ms length, giving 9000-10000. At 12000, past the end, the whole range is moved
        // back to 8000-10000.
        val first = addAt(0)
        assertEquals(0L to 2000L, first.startTime to first.endTime)
        val nearEnd = addAt(9000)
        assertEquals(9000L to 10000L, nearEnd.startTime to nearEnd.endTime)
        val pastEnd = addAt(12000)
        assertEquals(8000L to 10000L, pastEnd.startTime to pastEnd.endTime)
        assertEquals(8000L, panel.timeLineView().videoProgressController!!.getRangeSliderView(2)!!.startTimeMs)
    }

    @Test
    fun editedTextAndStyleReachTheBubbleAndTheTextItem() {
        val bubble = addAt(1000)
        assertEquals(View.VISIBLE, bubble.visibility)
        assertEquals("字幕添加", bubble.bubbleParams!!.configure.text)
        // A change in width shows that OK redraws the bubble's bitmap for the new text.
        val before = bubble.bitmap!!.width
        panel.findViewById<EditText>(R.id.panel_edit).setText("Hello subtitles")
        panel.findViewById<View>(R.id.panel_ok).performClick()
        assertTrue(bubble.bitmap!!.width != before)
        // These are set straight on the configure after OK, yet the text item below shows them, so
        // getListTextItem builds its items from the current params when it is called.
        bubble.bubbleParams!!.configure.textStrokeColor = "#FF0000"
        bubble.bubbleParams!!.configure.panelAnimationBean = PanelAnimationBean("typer_i", GlTextAnimationType.TYPER_I)

        val item = panel.getListTextItem().single()
        assertEquals("Hello subtitles", item.text)
        assertEquals(1000L to 3000L, item.startPositionMs to item.endPositionMs)
        assertEquals(Color.RED, item.strokeColor)
        assertEquals(3f, item.strokeWidth)
        assertEquals(GlTextAnimationType.TYPER_I, item.animation)
        assertEquals(2000L, item.animationDurationMs)
        assertEquals("Hello subtitles", panel.timeLineView().videoProgressController!!.getRangeSliderView(0)!!.middleText)
    }

    @Test
    fun okRefusesBlankTextAndTakesTextTypedOverAnEmptyOne() {
        val bubble = addAt(0)
        val edit = panel.findViewById<EditText>(R.id.panel_edit)
        // Whitespace-only text counts as blank: OK shows a toast and the bubble keeps its previous
        // text.
        edit.setText("   ")
        panel.findViewById<View>(R.id.panel_ok).performClick()
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast())
        assertEquals("字幕添加", bubble.bubbleParams!!.configure.text)

        bubble.bubbleParams!!.configure.text = "" // e.g. a draft saved with no text
        edit.setText("Hi")
        // An empty current text does not block the edit; the typed text replaces it.
        panel.findViewById<View>(R.id.panel_ok).performClick()
        assertEquals("Hi", bubble.bubbleParams!!.configure.text)
    }

    @Test
    fun moveAndDeleteByTouchKeepTheListsAligned() {
        addAt(0); addAt(1000); val third = addAt(2000)
        val x = third.centerX; val y = third.centerY
        // A down at the third bubble's center grabs that bubble, the newest one. A move of 30, 10
        // shifts its center by exactly that amount, and the panel's parameter list at index 2
        // follows.
        touch(group, MotionEvent.ACTION_DOWN, x, y)
        touch(group, MotionEvent.ACTION_MOVE, x + 30, y + 10)
        touch(group, MotionEvent.ACTION_UP, x + 30, y + 10)
        assertEquals(x + 30 to y + 10, third.centerX to third.centerY)
        assertEquals(x + 30, panel.getListSubViewParams()[2].configure.centerX)

        // This is the top-left corner of the unrotated bubble image. A tap there removes the
        // bubble from the group, the parameter list and the timeline.
        val dx = third.centerX - third.imageWidth / 2f; val dy = third.centerY - third.imageHeight / 2f
        touch(group, MotionEvent.ACTION_DOWN, dx, dy)
        touch(group, MotionEvent.ACTION_UP, dx, dy)
        assertEquals(2, group.childCount)
        assertEquals(2, panel.getListSubViewParams().size)
        val controller = panel.timeLineView().videoProgressController!!
        assertEquals(null, controller.getRangeSliderView(2))
        // Selection falls back to index 1, and the earlier bubbles keep their places, with the
        // second still starting at 1000.
        assertEquals(1, group.selectedViewIndex)
        assertEquals(1000L, (group.getOperationView(1)).startTime)
    }

    @Test
    fun draggingTheEndHandleChangesTheRangeAndSeeks() {
        val bubble = addAt(0)
        val slider = panel.timeLineView().videoProgressController!!.getRangeSliderView(0)!!
        // The pixel width of 1000 ms on the timeline; dragging the end handle that far moves the
        // end from 2000 to 3000.
        val px = panel.timeLineView().videoFrameRecyclerView.timeLineValue.timeToPx(1000).toFloat()
        touch(slider.endView, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(slider.endView, MotionEvent.ACTION_MOVE, px, 0f)
        touch(slider.endView, MotionEvent.ACTION_UP, px, 0f)
        assertEquals(0L to 3000L, bubble.startTime to bubble.endTime)
        // A single commit arrives, carrying the new end time of 3000.
        assertEquals(listOf(3000L), seeks)
    }

    @Test
    fun aSeekListenerSetBeforeTheVideoHearsHandleDrags() {
        // Replaces the panel with a fresh one whose seek listener is set before setVideoSource.
        // The same drag must still commit 3000, so the listener has to outlast the video setup.
        // The detached panel from setUp gets no drags.
        val root = panel.parent as ViewGroup
        root.removeView(panel)
        panel = SubPanelView(group.context)
        root.addView(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        panel.setSubViewGroup(group)
        panel.setVideoProgressSeekListener(object : VideoProgressController.VideoProgressSeekListener {
            override fun onSeekBegin(time: Long) {}
            override fun onSeekCommit(position: Long) { seeks += position }
        })
        panel.setVideoSource(path, 640, 360, 10000)
        idle()
        addAt(0)
        val slider = panel.timeLineView().videoProgressController!!.getRangeSliderView(0)!!
        val px = panel.timeLineView().videoFrameRecyclerView.timeLineValue.timeToPx(1000).toFloat()
        touch(slider.endView, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(slider.endView, MotionEvent.ACTION_MOVE, px, 0f)
        touch(slider.endView, MotionEvent.ACTION_UP, px, 0f)
        assertEquals(listOf(3000L), seeks)
    }

    @Test
    fun aLayoutWhileAFrameIsBeingRemovedDoesNotThrow() {
        val frames = panel.timeLineView().videoFrameRecyclerView
        (frames.adapter as VideoFrameAdapter).removeAt(1) // the removed frame is laid out once more, with no position
        // Measures and lays out the frame list at its current size right after the removal, while
        // the removed frame is still on its way out.
        frames.measure(View.MeasureSpec.makeMeasureSpec(frames.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(frames.height, View.MeasureSpec.EXACTLY))
        frames.layout(frames.left, frames.top, frames.right, frames.bottom)
        idle()
        // Nine items left in the layout manager means exactly one frame was taken out.
        assertEquals(9, frames.layoutManager!!.itemCount)
    }

    @Test
    fun groupSelectionFollowsAddsAndRemoves() {
        val views = List(3) { SubView(group.context).also { group.addOperationView(it) } }
        assertEquals(2, group.selectedViewIndex)
        group.selectOperationView(2)
        group.removeOperationView(views[0])
        // Removing an earlier view shifts the index down by one, while the same view, views[2],
        // stays selected.
        assertEquals(1, group.selectedViewIndex)
        assertTrue(views[2].isSelected && !views[1].isSelected)
        group.removeOperationView(views[2])
        // Removing the selected view through the group leaves no selection. This differs from the
        // touch delete above, where index 1 was selected afterwards.
        assertEquals(-1, group.selectedViewIndex)
        assertEquals(null, group.selectedLayerOperationView)
    }

    @Test
    fun styleSurvivesAJsonRoundTrip() {
        val params = BubbleViewParams.createDefaultParams("Hi")
        val c: SubConfigure = params.configure
        c.textColor = "#FFDC35"; c.textTransparent = 40; c.textStrokeColor = "#000000"; c.textStrokeWidth = 5
        c.textShadowColor = "#666666"; c.textBg = "#FFFFFF"; c.textBgTransparent = 120
        c.panelAnimationBean = PanelAnimationBean("rotate", GlTextAnimationType.ROTATE)
        c.startTime = 500; c.endTime = 2500; c.centerX = 12f; c.centerY = 34f; c.rotate = -30f; c.scale = 0.75f
        val gson = Gson()
        // The TypeToken keeps the List<SubConfigure> element type that generic erasure would lose,
        // so Gson builds SubConfigure objects instead of maps.
        val back: List<SubConfigure> = gson.fromJson(gson.toJson(listOf(c)), object : TypeToken<List<SubConfigure>>() {}.type)
        // Comparing the re-serialized JSON checks at once every field Gson writes, including the
        // colors, transparencies, times, position, rotation and scale set above.
        assertEquals(gson.toJson(c), gson.toJson(back.single()))
        assertEquals(GlTextAnimationType.ROTATE, back.single().panelAnimationBean.type)
        assertNotNull(back.single().endTime)
    }
}

/**
 * Looks up the TimeLineView inside the panel by its id; the tests reach the range sliders and the
 * frame list through it.
 */
private fun SubPanelView.timeLineView(): com.bratalia.subtitlesadded.view.timeline.TimeLineView =
    findViewById(R.id.timeline_view)
