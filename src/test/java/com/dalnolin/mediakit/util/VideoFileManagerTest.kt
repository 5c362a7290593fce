/*
 * Tests VideoFileManager.listVideoFiles and DialogHelper. Each listing test deletes and recreates
 * the save folder first, because the folder is shared between tests, and then writes files with
 * chosen modification times. The expected lists hold only .mp4 files in any letter case, newest
 * first, each named without its last extension. The dialog test checks that a second message
 * replaces the shown dialog.
 */
package com.dalnolin.mediakit.util

import android.app.Activity
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoFileManagerTest {

    @Test
    fun worksAreTheSaveFoldersMp4sNewestFirstNamedWithoutTheLastExtension() {
        val dir = File(VideoFileManager.getSaveDir()).apply { deleteRecursively(); mkdirs() }
        fun file(name: String, time: Long) = File(dir, name).apply { writeBytes(ByteArray(4)); setLastModified(time) }
        // The names test the filter: notes.txt is newest but not an mp4, sub.mp4 is a folder,
        // clip.MP4 is upper case, and the dotted name loses only ".mp4".
        file("2024.01.02.03.04.05.mp4", 1000)
        file("clip.MP4", 3000)
        file("notes.txt", 4000)
        File(dir, "sub.mp4").mkdirs()
        file("b.mp4", 2000)
        assertEquals(listOf("clip", "b", "2024.01.02.03.04.05"), VideoFileManager.listVideoFiles().map { it.fileName })
    }

    @Test
    fun manyWorksSharingTimesAreStillSortedNewestFirst() {
        val dir = File(VideoFileManager.getSaveDir()).apply { deleteRecursively(); mkdirs() }
        // 64 files share three times (1000, 2000 and 3000 ms, from it % 3), so ties are many; name
        // % 3 recovers each file's time group for the order check.
        repeat(64) { File(dir, "$it.mp4").apply { writeBytes(ByteArray(4)); setLastModified(1000L * (1 + it % 3)) } }
        val times = VideoFileManager.listVideoFiles().map { it.fileName!!.toInt() % 3 }
        assertEquals(times.sortedDescending(), times)
    }

    @Test
    fun aNewDialogReplacesTheOneShowing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DialogHelper.showMessage(activity, "loading")
        DialogHelper.showMessage(activity, "still loading")
        // After two calls, exactly one dialog may still be showing.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        DialogHelper.dismissDialog()
        assertEquals(0, ShadowDialog.getShownDialogs().count { it.isShowing })
    }
}
