/*
 * Exercises the Room DAO of the SubtitlesDB singleton: two drafts are added and listed, one is
 * deleted by uuid, and the rest are counted. All of this runs on one worker thread whose results
 * are copied into locals and asserted after join.
 */
package com.bratalia.subtitlesadded.model

import android.app.Application
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubtitlesDBTest {

    @Test
    fun draftsComeBackNewestFirstAndDeleteByUuid() {
        val dao = SubtitlesDB.getInstance(RuntimeEnvironment.getApplication()).subtitlesDao()
        // The later Date(2000) on "new" is what puts it first in a newest-first list.
        val old = VideoSubtitle("old", "/a.mp4", "[]", Date(1000))
        val new = VideoSubtitle("new", "/b.mp4", "[]", Date(2000))
        var names: List<String>? = null
        // Starts non-null, so assertNull proves that getSub returned null after the delete.
        var deleted: VideoSubtitle? = old
        var count = 0
        // Room refuses queries on the main thread
        thread {
            dao.addSub(old)
            dao.addSub(new)
            names = dao.getAllSub()!!.map { it.name }
            dao.delSub(new.uuid)
            deleted = dao.getSub(new.uuid)
            count = dao.getSubCount()
        }.join()
        assertEquals(listOf("new", "old"), names)
        assertNull(deleted)
        assertEquals(1, count)
    }
}
