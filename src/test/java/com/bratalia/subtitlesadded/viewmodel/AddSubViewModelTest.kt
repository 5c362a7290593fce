/*
 * Saves a one-subtitle draft through AddSubViewModel, then saves it again under the returned uuid
 * with changed text. It then loads the draft into a fresh view model and checks that the fields
 * come back; a second test checks the time labels. Writes finish off the test thread, so await()
 * and rows() poll the database and the main looper.
 */
package com.bratalia.subtitlesadded.viewmodel

import android.app.Application
import android.os.Looper
import com.bratalia.subtitlesadded.model.DBRepository
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle
import com.dalnolin.mediakit.bubble.BubbleViewParams
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/** Job 6: the draft goes to the Room row as JSON and comes back as the same subtitles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddSubViewModelTest {

    /**
     * Up to 250 rounds about 20 ms apart, some 5 s in all. Idling first lets main-thread posts
     * land before each read.
     */
    private fun <T> await(read: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun rows(): List<VideoSubtitle> {
        var all: List<VideoSubtitle> = emptyList()
        thread { all = DBRepository.subtitleDao.getAllSub() ?: emptyList() }.join()
        return all
    }

    @Test
    fun draftIsSavedUpdatedAndReopened() {
        DBRepository.init(RuntimeEnvironment.getApplication())
        val params = BubbleViewParams.createDefaultParams("Hello")
        params.configure.textColor = "#FFDC35"
        params.configure.startTime = 1000
        params.configure.endTime = 3000
        params.configure.centerX = 120f
        params.configure.rotate = 30f
        AddSubViewModel().saveSubtitles(null, "/sdcard/clip.mp4", arrayListOf(params))
        val row = await { rows().singleOrNull() }
        assertEquals("/sdcard/clip.mp4", row.path)

        params.configure.text = "Changed"
        // Passing the uuid must update the same row: if a second row existed, singleOrNull would
        // give null and the wait would time out.
        AddSubViewModel().saveSubtitles(row.uuid, "/sdcard/clip.mp4", arrayListOf(params))
        await { rows().singleOrNull()?.takeIf { it.json.contains("Changed") } }

        val reopened = AddSubViewModel()
        reopened.loadSubtitles(row.uuid)
        val c = await { reopened.subtitleListData.value }.single().configure
        assertEquals(listOf("Changed", "#FFDC35", 1000L, 3000L, 120f, 30f),
            listOf(c.text, c.textColor, c.startTime, c.endTime, c.centerX, c.rotate))
    }

    @Test
    fun timesShowAsCurrentOverTotal() {
        val vm = AddSubViewModel()
        vm.setCurrentTime(65000)
        vm.setTotalDuration(125000)
        // 65000 ms shows as "01:05" and 125000 ms as "/02:05", with the separator inside the
        // total's text, while durationData keeps the raw milliseconds.
        assertEquals("01:05" to "/02:05", vm.currentTime.value to vm.totalDuration.value)
        assertEquals(125000L, vm.durationData.value)
    }
}
