/*
 * Tests the multi-select video picker against FakeMediaProvider, which is registered under
 * MediaStore.AUTHORITY so the activity's query lands on it; the provider returns the rows put in
 * its companion and records the selection arguments and sort order it got. open() launches the
 * picker through PickerLauncher with a callback that stores the chosen paths, builds
 * ImageSelectActivity, waits for the grid or the empty image, and lays the grid out so its cells
 * exist. tap() clicks one cell and lays the grid out again so rebound cells show their new state.
 */
package com.bratalia.subtitlesadded.select

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bratalia.subtitlesadded.R
import com.dalnolin.mediakit.picker.PickCallback
import com.dalnolin.mediakit.picker.PickerConfig
import com.dalnolin.mediakit.picker.PickerDefaults
import com.dalnolin.mediakit.picker.PickerLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** MediaStore stand-in: answers every query with [rows] and records the selection it was given. */
class FakeMediaProvider : ContentProvider() {
    /**
     * Static state shared by every provider instance and every test: open() overwrites rows, and
     * each query overwrites the other two, so they reflect only the latest query.
     */
    companion object {
        var rows = listOf<Array<Any>>()
        var selectionArgs: List<String> = emptyList()
        var sortOrder: String? = null
    }

    override fun onCreate() = true
    /**
     * Ignores the URI and the selection string. MatrixCursor.addRow throws unless a row has
     * exactly one value per projection column, so the rows must follow the projection's column
     * order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        selectionArgs = args?.toList() ?: emptyList()
        sortOrder = sort
        return MatrixCursor(projection).apply { rows.forEach { addRow(it) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageSelectActivityTest {

    /**
     * Stays null until the picker's callback fires; JUnit makes a new instance for each test, so
     * it starts null every time.
     */
    private var picked: List<String>? = null

    private fun open(rows: List<Array<Any>>, maxCount: Int? = null): ImageSelectActivity {
        FakeMediaProvider.rows = rows
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val cfg = PickerConfig().setSingleMode(false).setVideoOnly(true)
            .setMimeTypes(PickerDefaults.instance.videoMimeTypes())
            .setCallback(object : PickCallback {
                override fun onPicked(mediaList: ArrayList<MediaData>) {
                    picked = mediaList.map { it.path }
                }
                override fun onCancel() {}
            })
        if (maxCount != null) cfg.setMaxCount(maxCount)
        val app = RuntimeEnvironment.getApplication()
        PickerLauncher.INSTANCE.start(app, cfg)
        // Robolectric only records the started intent, so the test checks its target class and
        // then builds the activity itself.
        assertEquals(ImageSelectActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val activity = Robolectric.buildActivity(ImageSelectActivity::class.java).setup().get()
        // Advances the main looper's clock by 600 ms so that work posted with delays up to that
        // long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // the query runs on an IO thread and posts its result back
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val empty = activity.findViewById<View>(R.id.empty_img)
        // Bounded at 5 s of wall time: each pass sleeps 20 ms for the IO thread, then idles the
        // main looper to run its posted result, stopping once an adapter is attached or the empty
        // image shows.
        val end = System.currentTimeMillis() + 5000
        while (rv.adapter == null && empty.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // An explicit 1080x1920 measure and layout makes the RecyclerView bind its cells, which
        // findViewHolderForAdapterPosition needs.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return activity
    }

    private fun tap(activity: ImageSelectActivity, position: Int) {
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
    }

    /**
     * Values follow the projection's column order, the fifth being a duration in ms: 65000 ms is 1
     * min 5 s, shown as "01:05".
     */
    private val videos = listOf<Array<Any>>(
        arrayOf(1L, "/sdcard/a.mp4", "video/mp4", "a.mp4", 65000L),
        arrayOf(2L, "/sdcard/b.mp4", "video/mp4", "b.mp4", 3000L)
    )

    @Test
    fun gridListsVideosAndOkHandsBackPathsInPickOrder() {
        val activity = open(videos)
        // The video media-type constant as a string comes first, then each video MIME type, in
        // that order.
        assertEquals(listOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()) + PickerDefaults.instance.videoMimeTypes(),
            FakeMediaProvider.selectionArgs)
        assertTrue(FakeMediaProvider.sortOrder!!.endsWith("DESC"))
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, rv.adapter!!.itemCount)
        val first = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("01:05", first.findViewById<android.widget.TextView>(R.id.tv_duration).text.toString())

        // Tapping position 1 and then 0 numbers the cells by tap order rather than grid order, and
        // OK returns the paths in that same order.
        tap(activity, 1)
        tap(activity, 0)
        val numbers = (0..1).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<android.widget.TextView>(R.id.index_text_view).text.toString()
        }
        assertEquals(listOf("2", "1"), numbers)
        activity.findViewById<View>(R.id.select_ok).performClick()
        assertEquals(listOf("/sdcard/b.mp4", "/sdcard/a.mp4"), picked)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun selectionRules() {
        val activity = open(videos, maxCount = 1)
        // OK with nothing picked is refused
        activity.findViewById<View>(R.id.select_ok).performClick()
        assertEquals("至少选择1个", ShadowToast.getTextOfLatestToast())
        tap(activity, 0)
        tap(activity, 1)
        // This toast comes from the second pick being refused, which is why only b reaches the
        // callback at the end.
        assertEquals("最大只能选择1个", ShadowToast.getTextOfLatestToast())
        // tapping a picked one again unpicks it, freeing the slot
        tap(activity, 0)
        tap(activity, 1)
        activity.findViewById<View>(R.id.select_ok).performClick()
        assertEquals(listOf("/sdcard/b.mp4"), picked)
    }

    @Test
    fun noVideosShowsTheEmptyImage() {
        val activity = open(emptyList())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_img).visibility)
        // With no rows, the OK button is INVISIBLE and keeps its space; it is not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.select_ok).visibility)
    }
}
