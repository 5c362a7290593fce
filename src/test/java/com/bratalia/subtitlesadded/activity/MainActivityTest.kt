/*
 * Exercises the home screen through its views. setUp initialises the database, empties the draft
 * table and the save folder, and stores privacy agreement. Each test then seeds drafts (database
 * rows) and works (files in the save folder), launches MainActivity and waits for the two lists to
 * fill. Database calls run on joined worker threads, and list loads post back to the main thread,
 * so checks go through waitUntil. Row actions go through each row's popup menu and the app's
 * dialogs, whose buttons are clicked directly.
 */
package com.bratalia.subtitlesadded.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.adapter.MyViewPagerAdapter
import com.bratalia.subtitlesadded.bean.VideoMediaData
import com.bratalia.subtitlesadded.model.DBRepository
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle
import com.bratalia.subtitlesadded.select.FakeMediaProvider
import com.bratalia.subtitlesadded.select.ImageSelectActivity
import com.dalnolin.mediakit.util.DialogHelper
import com.dalnolin.mediakit.util.Permissions
import com.dalnolin.mediakit.util.SettingsStore
import com.dalnolin.mediakit.util.VideoFileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Main screen jobs, driven through its views.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by launch and reassigned to the picker in the add-button test, so list and row read
     * whichever activity is current.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        DBRepository.init(app)
        // Each test starts with no draft rows and an empty save folder, so list counts match only
        // what the test seeds.
        thread { DBRepository.subtitleDao.clearSub() }.join()
        File(VideoFileManager.getSaveDir()).deleteRecursively()
        File(VideoFileManager.getSaveDir()).mkdirs()
        // recurringPrivacyPrompt sets this back to false itself.
        SettingsStore.setAgreed(app, true)
    }

    /**
     * Tests that skip this see the placeholder instead of the lists.
     */
    private fun grant() = shadowOf(app).grantPermissions(*Permissions.PERMISSIONS)

    /**
     * The 16-byte source file is named after the time, so each draft gets a distinct existing
     * path. The row holds an empty JSON array, and its date is the time that orders the drafts
     * list.
     */
    private fun draft(name: String, time: Long): VideoSubtitle {
        val src = File(app.filesDir, "src$time.mp4").apply { writeBytes(ByteArray(16)) }
        val sub = VideoSubtitle(name, src.path, "[]", Date(time))
        thread { DBRepository.subtitleDao.addSub(sub) }.join()
        return sub
    }

    /**
     * The modification time set here is what the works list orders by, newest first.
     */
    private fun work(name: String, time: Long) = File(VideoFileManager.getSaveDir(), name).apply {
        writeBytes(ByteArray(16)); setLastModified(time)
    }

    /**
     * The !! fails the test if the query returned null.
     */
    private fun drafts() = run { var l: List<VideoSubtitle>? = null; thread { l = DBRepository.subtitleDao.getAllSub() }.join(); l!! }

    /** Idles the main looper while IO coroutines post back, until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        // Each round advances the looper 600 ms and sleeps 20 ms so background loads can post.
        // After 5 s of real time it fails with both lists' item counts in the message.
        val end = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        assertTrue("timed out: " + listOf(R.id.mainList, R.id.sideList).map { list(it).adapter?.itemCount }, done())
    }

    private fun launch(): Activity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return activity
    }

    /**
     * Measures and lays out at exactly 1080x1920 so holders get bound and
     * findViewHolderForAdapterPosition can return them. The row-width check relies on this 1080.
     */
    private fun list(id: Int): RecyclerView = activity.findViewById<RecyclerView>(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Fails with a NullPointerException if the holder at pos is not bound.
     */
    private fun row(listId: Int, pos: Int) = list(listId).findViewHolderForAdapterPosition(pos)!!.itemView

    private fun rowName(listId: Int, pos: Int) = row(listId, pos).findViewById<TextView>(R.id.text_name).text.toString()

    /**
     * The second click goes to the popup DialogHelper keeps; the !! fails if no popup is showing.
     */
    private fun menu(listId: Int, pos: Int, item: Int) {
        row(listId, pos).findViewById<View>(R.id.image_menu).performClick()
        DialogHelper.popupWindow!!.contentView.findViewById<View>(item).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A refused name keeps the same dialog on top, so the next call types into it again.
     */
    private fun input(text: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.dialog_msg_et).setText(text)
        dialog.findViewById<View>(R.id.dialog_save_tv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_agree_tv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsDraftsAndWorksNewestFirst() {
        grant()
        draft("old", 1000)
        draft("new", 2000)
        // Two .mp4 works, with times 5000 and 4000, and a .txt that must not be listed, so the
        // works list expects 2 items.
        work("2024.01.02.03.04.05.mp4", 5000)
        work("notes.txt", 6000)
        work("2023.01.01.00.00.00.mp4", 4000)
        launch()
        // Drafts order by date, so "new" (2000) precedes "old" (1000).
        waitUntil { list(R.id.mainList).adapter!!.itemCount == 2 && list(R.id.sideList).adapter!!.itemCount == 2 }
        assertEquals(listOf("new", "old"), (0..1).map { rowName(R.id.mainList, it) })
        assertEquals(1080, row(R.id.mainList, 0).width) // a row takes the list's width
        // works: .mp4 only, newest first, the name cut at the last dot
        assertEquals("2024.01.02.03.04.05", rowName(R.id.sideList, 0))
        assertEquals("2023.01.01.00.00.00", rowName(R.id.sideList, 1))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyContainer).visibility)
    }

    @Test
    fun withoutPermissionThePlaceholderAsksAndAGrantLoadsTheLists() {
        work("w.mp4", 1000)
        launch()
        // Without the permissions the placeholder shows even though a work file exists.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyContainer).visibility)
        activity.findViewById<View>(R.id.footer_layout).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Permissions.PERMISSIONS.toList(), request.requestedPermissions.toList())
        grant()
        // Robolectric answers no permission request by itself, so the test grants first and then
        // calls the callback with every result granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitUntil { list(R.id.sideList).adapter!!.itemCount == 1 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyContainer).visibility)
        // the count follows the visible page: no drafts on page 0, one work on page 1
        val label = activity.findViewById<View>(R.id.checkbox_label)
        assertEquals(View.VISIBLE, label.visibility)
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, label.visibility)
    }

    @Test
    fun renameDraftRefusesEmptyThenRenames() {
        grant()
        val sub = draft("d", 1000)
        launch()
        waitUntil { list(R.id.mainList).adapter!!.itemCount == 1 }
        menu(R.id.mainList, 0, R.id.menu_rename)
        input("")
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast())
        // An empty name leaves the dialog open for another try.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        input("片段")
        waitUntil { rowName(R.id.mainList, 0) == "片段" }
        // The uuid is unchanged, so renaming edits the row in place rather than adding one.
        assertEquals(sub.uuid, drafts().single { it.name == "片段" }.uuid)
    }

    @Test
    fun renameWorkRules() {
        grant()
        work("a.mp4", 1000)
        work("b.mp4", 2000)
        launch()
        waitUntil { list(R.id.sideList).adapter!!.itemCount == 2 }
        menu(R.id.sideList, 1, R.id.menu_rename) // "a"
        input("")
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast())
        // A name whose file already exists in the save folder, here b.mp4, is refused.
        input("b")
        assertEquals("文件名已存在", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        input("c")
        // The typed name gains the .mp4 extension and the old file is gone.
        assertTrue(File(VideoFileManager.getSaveDir(), "c.mp4").exists())
        assertFalse(File(VideoFileManager.getSaveDir(), "a.mp4").exists())
        waitUntil { (0..1).map { rowName(R.id.sideList, it) }.contains("c") }
        // a file gone before the rename gives the failure toast
        File(VideoFileManager.getSaveDir(), "b.mp4").delete()
        // The row is found by name because the rename may have reordered the list. Its file was
        // deleted, so this rename must fail.
        menu(R.id.sideList, (0..1).first { rowName(R.id.sideList, it) == "b" }, R.id.menu_rename)
        input("e")
        assertEquals("重命名失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyDraftAddsACopyWithANewUuid() {
        grant()
        val sub = draft("d", 1000)
        launch()
        waitUntil { list(R.id.mainList).adapter!!.itemCount == 1 }
        menu(R.id.mainList, 0, R.id.menu_copy)
        waitUntil { list(R.id.mainList).adapter!!.itemCount == 2 }
        // The copy gets a suffixed name and a new uuid but keeps the source path. It is listed at
        // position 0.
        val copy = drafts().single { it.name == "d副本" }
        assertNotEquals(sub.uuid, copy.uuid)
        assertEquals(sub.path, copy.path)
        assertEquals("d副本", rowName(R.id.mainList, 0))
    }

    @Test
    fun deleteDraftAndWorkAfterConfirm() {
        grant()
        draft("d", 1000)
        val w = work("w.mp4", 500)
        launch()
        waitUntil { list(R.id.mainList).adapter!!.itemCount == 1 && list(R.id.sideList).adapter!!.itemCount == 1 }
        menu(R.id.mainList, 0, R.id.menu_delete)
        confirm()
        waitUntil { list(R.id.mainList).adapter!!.itemCount == 0 }
        assertTrue(drafts().isEmpty())

        menu(R.id.sideList, 0, R.id.menu_delete)
        confirm()
        // Deleting a work removes the file before the list reloads and broadcasts a media-scanner
        // intent.
        assertFalse(w.exists())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
        waitUntil { list(R.id.sideList).adapter!!.itemCount == 0 }
    }

    @Test
    fun shareWorkThroughTheFileProvider() {
        grant()
        work("w.mp4", 1000)
        launch()
        waitUntil { list(R.id.sideList).adapter!!.itemCount == 1 }
        menu(R.id.sideList, 0, R.id.menu_share)
        // The share item starts a chooser wrapping ACTION_SEND. Its stream is a content URI under
        // the app's FileProvider authority, not a file path.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.bratalia.subtitlesadded.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/w.mp4"))
    }

    @Test
    fun openRows() {
        grant()
        val sub = draft("d", 1000)
        val w = work("w.mp4", 1000)
        launch()
        waitUntil { list(R.id.mainList).adapter!!.itemCount == 1 && list(R.id.sideList).adapter!!.itemCount == 1 }
        // The draft row opens the editor with its source path as a one-element list and its uuid
        // as a string.
        row(R.id.mainList, 0).findViewById<View>(R.id.image_show_video).performClick()
        val editor = shadowOf(app).nextStartedActivity
        assertEquals("com.bratalia.subtitlesadded.activity.AddSubtitleActivity", editor.component!!.className)
        assertEquals(arrayListOf(sub.path), editor.getStringArrayListExtra("video_path"))
        assertEquals(sub.uuid.toString(), editor.getStringExtra("video_uuid"))

        row(R.id.sideList, 0).findViewById<View>(R.id.image_show_video).performClick()
        val player = shadowOf(app).nextStartedActivity
        assertEquals("com.bratalia.subtitlesadded.activity.VideoPlayActivity", player.component!!.className)
        assertEquals(w.path, player.getStringExtra("video_path"))

        // Once the file is gone, the click shows a toast and starts nothing.
        w.delete()
        row(R.id.sideList, 0).findViewById<View>(R.id.image_show_video).performClick()
        assertEquals("文件已不存在", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun recurringPrivacyPrompt() {
        // Today as a yyyyMMdd number, the form the stored last prompt time is compared in.
        val today = SimpleDateFormat("yyyyMMdd").format(Date()).toLong()
        SettingsStore.setAgreed(app, false)
        // the first start only marks the prompt as due
        launch()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(SettingsStore.isPromptDue(app))
        // due: it shows; "later" postpones it to the next day
        launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(today, SettingsStore.getLastPromptTime(app))
        // Clears recorded dialogs so the null check below sees only what the next launch opens.
        ShadowDialog.reset()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
        // a postponement from yesterday has run out; agree records consent
        SettingsStore.saveLastPromptTime(app, today - 1)
        launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SettingsStore.hasAgreedPrivacy(app))
    }

    @Test
    fun addButtonPicksVideosAndOpensTheEditorInPickOrder() {
        grant()
        // Served under the MediaStore authority, these rows make the picker list a.mp4 and b.mp4.
        FakeMediaProvider.rows = listOf(
            arrayOf<Any>(1L, "/sdcard/a.mp4", "video/mp4", "a.mp4", 1000L),
            arrayOf<Any>(2L, "/sdcard/b.mp4", "video/mp4", "b.mp4", 2000L))
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        launch()
        activity.findViewById<View>(R.id.add_icon).performClick()
        assertEquals(ImageSelectActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The picker is built from its class rather than from the recorded intent. It replaces
        // activity so list reads from it.
        activity = Robolectric.buildActivity(ImageSelectActivity::class.java).setup().get()
        waitUntil { activity.findViewById<RecyclerView>(R.id.recycler_view).adapter != null }
        // Clicks b, then a; the extras must keep this click order, not the list order.
        list(R.id.recycler_view).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        list(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.findViewById<View>(R.id.select_ok).performClick()
        val editor = shadowOf(app).nextStartedActivity
        assertEquals("com.bratalia.subtitlesadded.activity.AddSubtitleActivity", editor.component!!.className)
        assertEquals(arrayListOf("/sdcard/b.mp4", "/sdcard/a.mp4"), editor.getStringArrayListExtra("video_path"))
    }

    @Test
    fun aPagerThatDropsPagesShowsTheRightPageOnSwipingBack() {
        // Three pages are added to the pager before the adapter is set. MyViewPagerAdapter(3,
        // true) must then detach pages outside the kept range and add them back.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pager = ViewPager(host)
        val pages = List(3) { View(host).also { pager.addView(it) } }
        host.setContentView(pager)
        pager.adapter = MyViewPagerAdapter(3, true)
        shadowOf(Looper.getMainLooper()).idle()
        pager.setCurrentItem(2, false) // page 0 is now beyond the kept pages and is removed
        assertNull(pages[0].parent)
        pager.setCurrentItem(0, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(pager, pages[0].parent)
        // After going back, page 0 must sit at x 0 and page 1 one pager width to its right.
        assertEquals(listOf(0, pager.width), listOf(pages[0].left, pages[1].left))
    }

    @Test
    fun aDraftItemKeepsItsDraftAndDateThroughAParcel() {
        val item = VideoMediaData().apply { path = "/sdcard/a.mp4"; draftUuid = UUID.randomUUID(); fileCreateTime = "2024-01-02" }
        // The item is written, rewound to position 0 and read back; path, draft uuid and creation
        // time must survive.
        val parcel = Parcel.obtain()
        item.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = VideoMediaData.createFromParcel(parcel)
        assertEquals(listOf(item.path, item.draftUuid, item.fileCreateTime), listOf(back.path, back.draftUuid, back.fileCreateTime))
    }
}
