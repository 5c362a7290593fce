package com.dalnolin.mediakit.privacy

import android.app.Activity
import android.app.AlertDialog
import com.bratalia.subtitlesadded.R

/**
 * First-run consent dialog: the privacy policy address with Agree and Disagree. It cannot be
 * cancelled, so one of the two must be chosen.
 */
class PrivacyDialog(private val activity: Activity, private val url: String) {

    interface Listener {
        fun onAgree()
        fun onDisagree()
    }

    /**
     * The listener is optional and read when a button is tapped, so it may be set after show().
     * Without one, either button just closes the dialog.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun show() {
        // url fills the placeholder in privacy_message.
        AlertDialog.Builder(activity)
            .setTitle(R.string.privacy_title)
            .setMessage(activity.getString(R.string.privacy_message, url))
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_agree) { _, _ -> listener?.onAgree() }
            .setNegativeButton(R.string.privacy_disagree) { _, _ -> listener?.onDisagree() }
            .show()
    }
}
