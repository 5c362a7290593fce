/*
 * Shows the settings screen with the installed version name, and sends taps on the toolbar and
 * three rows either to back navigation or to the feedback, privacy policy and agreement screens.
 * All four views are lateinit and bound only in initViews, so that method must run before any of
 * them is read. Pause and resume are reported to UMPostUtils.
 */
package com.bratalia.subtitlesadded.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dalnolin.mediakit.util.AppInfoUtils
import com.dotools.privacy.AgreementActivity
import com.dotools.privacy.PrivacyPolicyActivity
import com.dotools.privacy.WebFeedBackActivity
import com.dotools.umlibrary.UMPostUtils
import com.bratalia.base.BaseActivity
import com.bratalia.subtitlesadded.R

class SettingActivity : BaseActivity() {

    private lateinit var feedback: RelativeLayout
    private lateinit var privacy: RelativeLayout
    private lateinit var agreement: RelativeLayout
    private lateinit var version: TextView

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    /**
     * The View parameter is there only to match the click-listener shape; it is ignored.
     */
    fun onBackClick(v: View){
        onBackPressed()
    }

    /**
     * Each of these three handlers starts its screen with a plain Intent built on the application
     * context and passes no extras.
     */
    fun onFeedbackClick(v: View){
        startActivity(Intent(applicationContext, WebFeedBackActivity::class.java))
    }

    fun onPrivacyClick(v: View){
        startActivity(Intent(applicationContext, PrivacyPolicyActivity::class.java))
    }
    
    fun onAgreementClick(v: View){
        startActivity(Intent(applicationContext, AgreementActivity::class.java))
    }

    override fun initViews() {
        var toolbar: Toolbar = findViewById(R.id.tool_bar)
        // The navigation icon reuses onBackClick, so toolbar back and system back behave the same.
        toolbar.setNavigationOnClickListener {
            onBackClick(it)
        }
        feedback = findViewById(R.id.feedback)
        privacy = findViewById(R.id.privacy)
        agreement = findViewById(R.id.agreement)
        version = findViewById(R.id.version)
        // The version name is looked up by this app's own package name, so it shows the running
        // build.
        version.text = AppInfoUtils.getVersionName(applicationContext, packageName)

        feedback.setOnClickListener {
            onFeedbackClick(it)
        }
        privacy.setOnClickListener {
            onPrivacyClick(it)
        }
        agreement.setOnClickListener {
            onAgreementClick(it)
        }

    }

    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
    }
}
