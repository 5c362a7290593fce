/*
 * Starts the settings screen and checks the version text. It clicks each of three rows and expects
 * the matching page activity to start. It then presses the toolbar's navigation button and expects
 * the activity to finish.
 */
package com.bratalia.subtitlesadded.activity

import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bratalia.subtitlesadded.R
import com.dotools.privacy.AgreementActivity
import com.dotools.privacy.PrivacyPolicyActivity
import com.dotools.privacy.WebFeedBackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Test
    fun showsManifestVersionOpensThePagesAndGoesBack() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("1.0.0", activity.findViewById<TextView>(R.id.version).text.toString())

        val shadow = shadowOf(activity)
        // nextStartedActivity removes each start it returns, so the three checks read the three
        // starts in click order.
        for ((row, page) in listOf(
            R.id.feedback to WebFeedBackActivity::class.java,
            R.id.privacy to PrivacyPolicyActivity::class.java,
            R.id.agreement to AgreementActivity::class.java
        )) {
            activity.findViewById<android.view.View>(row).performClick()
            assertEquals(page.name, shadow.nextStartedActivity.component!!.className)
        }

        val toolbar = activity.findViewById<Toolbar>(R.id.tool_bar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }
}
