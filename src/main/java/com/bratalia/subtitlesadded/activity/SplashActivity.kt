/*
 * Runs the launch screen. It builds a splash ad, holds back its start behind a privacy consent
 * dialog until a choice is stored, and moves on to MainActivity once the ad reports fail, click,
 * skip or success. showAdOnce can be reached from consent, from stored consent and from both
 * permission callbacks, and its adShown flag keeps the ad from starting twice. The resumed flag
 * ties navigation to the lifecycle: a callback opens the main screen only while the activity is in
 * the foreground; otherwise it is remembered and completed on the next onResume.
 */
package com.bratalia.subtitlesadded.activity

import android.content.Intent
import android.view.KeyEvent
import android.widget.FrameLayout
import com.dalnolin.mediakit.ad.SplashAdListener
import com.dalnolin.mediakit.util.Permissions
import com.dalnolin.mediakit.privacy.PrivacyDialog
import com.dalnolin.mediakit.splash2.SplashAdBuilder
import com.dalnolin.mediakit.splash2.SplashAdManager
import com.dalnolin.mediakit.util.SettingsStore
import com.dalnolin.mediakit.util.VideoFileManager
import com.dotools.umlibrary.UMPostUtils
import com.bratalia.base.BaseActivity
import com.bratalia.subtitlesadded.MyApplication
import com.bratalia.subtitlesadded.R
import com.tools.permissions.library.DOPermissions

class SplashActivity : BaseActivity(), DOPermissions.DOPermissionsCallbacks {

    private var splashAd: SplashAdManager? = null
    private var adContainer: FrameLayout? = null
    private var adShown: Boolean = false
    /**
     * onPause sets this to false and the first onResume sets it to true. jumpToMain also sets it
     * to true when called while paused, which is what lets onResume finish a pending jump.
     */
    private var resumed: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initViews() {
        adContainer = findViewById(R.id.container)
        loadAd()

    }

    /**
     * For the back key this returns false without calling super.onKeyDown, so the base class's
     * key-down handling of back is skipped.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            false
        } else super.onKeyDown(keyCode, event)

    }

    override fun onPause() {
        super.onPause()
        resumed = false
        UMPostUtils.onActivityPause(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are forwarded to DOPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied here.
        DOPermissions.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()

        // This flag is true here only if jumpToMain ran while the screen was paused; the first
        // onResume and ordinary returns see false and just mark the screen resumed.
        if (resumed) {
            jumpToMain()
        }
        resumed = true
        UMPostUtils.onActivityResume(this)
    }

    private fun loadAd() {
        val builder = SplashAdBuilder(this).apply {
            setContainer(adContainer)
            setAppId("YOUR_APP_ID")
            setPosId("YOUR_POS_ID")
            setToken("YOUR_TOKEN")
            setShowSkipButton(true)
            // Auto-finish is off, so every listener branch leaves through jumpToMain.
            setAutoFinish(false)
            setAdListener(object : SplashAdListener {
                override fun onFail() {
                    jumpToMain()
                }

                override fun onClick() {
                    jumpToMain()
                }

                override fun onSkip() {
                    jumpToMain()
                }

                override fun onSuccess() {
                    jumpToMain()
                }
            })
        }
        splashAd = builder.build()
        // Status 0 means no choice is stored yet, so the dialog decides; any other stored value
        // goes straight to the ad.
        if (SettingsStore.getPrivacyStatus(applicationContext) == 0) {
            val dialog = PrivacyDialog(this, getString(R.string.global_privacy_url))
            dialog.setListener(object : PrivacyDialog.Listener {
                // Consent is stored as 1 and initSdks runs before the ad starts.
                override fun onAgree() {
                    SettingsStore.setPrivacyStatus(applicationContext, 1)
                    UMPostUtils.submitPolicyGrant(applicationContext, true)
                    (application as MyApplication).initSdks()
                    showAdOnce()
                }

                override fun onDisagree() {
                    // Declining reports the refusal and then calls onKillProcess; the ad is never
                    // started on this path.
                    UMPostUtils.submitPolicyGrant(applicationContext, false)
                    UMPostUtils.onKillProcess(applicationContext)
                }
            })
            dialog.show()
        } else {
            showAdOnce()
        }
    }

    fun showAdOnce() {
        if (!adShown) {
            adShown = true
            splashAd?.start()
        }
    }

    /**
     * Trace: the ad succeeds while paused, so resumed becomes true and nothing opens. The next
     * onResume sees true and calls this again, which now starts MainActivity and finishes.
     */
    private fun jumpToMain() {
        if (resumed) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            resumed = true
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        showAdOnce()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        val permissions = DOPermissions.getInstance()
        // Even after a denial, the save directory is created when every permission in
        // Permissions.PERMISSIONS is held; the ad starts either way.
        if (permissions.hasPermissions(this, *Permissions.PERMISSIONS)) {
            VideoFileManager.ensureDirectory(VideoFileManager.getSaveDir())
        }
        showAdOnce()
    }
}
