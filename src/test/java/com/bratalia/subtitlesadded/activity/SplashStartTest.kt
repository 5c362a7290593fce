/*
 * Starts the app from its launcher intent with no active network and checks the consent flow.
 * Agreeing stores status 1, records the expected calls and initialises the database, then
 * MainActivity starts and the splash finishes. Declining stores 0, kills the process and stays on
 * the splash. A stored consent skips the dialog. UMPostUtils.recorded is cleared before each test
 * and read as a log of calls.
 */
package com.bratalia.subtitlesadded.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Process
import com.bratalia.subtitlesadded.MyApplication
import com.bratalia.subtitlesadded.model.DBRepository
import com.dalnolin.mediakit.util.SettingsStore
import com.dotools.umlibrary.UMPostUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess

/** The app's start from the manifest's launcher activity; the phone is offline, so the splash ad fails at once. */
@RunWith(RobolectricTestRunner::class)
class SplashStartTest {
    private val MAIN = "com.bratalia.subtitlesadded.activity.MainActivity"
    private val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun offline() {
        UMPostUtils.recorded.clear()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(): Activity {
        // The launcher activity comes from the manifest rather than being named here.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Initialisation can finish on another thread, so this polls up to 100 times at 50 ms. Reading
     * subtitleDao throws UninitializedPropertyAccessException until it is set.
     */
    private fun dbReady(): Boolean {
        repeat(100) {
            try {
                DBRepository.subtitleDao
                return true
            } catch (e: UninitializedPropertyAccessException) {
                Thread.sleep(50)
            }
        }
        return false
    }

    @Test
    fun firstRunAgreeInitialisesAndReachesMain() {
        val splash = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Until the dialog is answered, nothing is started.
        assertNull(nextStarted(splash))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, SettingsStore.getPrivacyStatus(app))
        // containsAll ignores order and other recorded calls. The no_internet event follows from
        // the offline setup.
        assertTrue(UMPostUtils.recorded.containsAll(listOf("submitPolicyGrant:true", "init", "onEvent:no_internet")))
        assertTrue(dbReady())
        assertEquals(MAIN, nextStarted(splash))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun firstRunDisagreeStaysOnSplash() {
        val splash = launch()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, SettingsStore.getPrivacyStatus(app))
        assertTrue(UMPostUtils.recorded.contains("submitPolicyGrant:false"))
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertFalse(UMPostUtils.recorded.contains("init"))
        assertNull(nextStarted(splash))
        assertFalse(splash.isFinishing)
    }

    @Test
    fun returningStartSkipsConsentAndReachesMain() {
        SettingsStore.setPrivacyStatus(app, 1)
        app.onCreate() // the process starts again with consent stored
        assertTrue(UMPostUtils.recorded.contains("init"))
        assertTrue(dbReady())

        val splash = launch()

        // With status 1 stored, launch shows no dialog and goes straight to MainActivity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(MAIN, nextStarted(splash))
    }
}
