package com.dalnolin.mediakit.dialog

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import com.bratalia.subtitlesadded.R

/**
 * Main's recurring privacy prompt: agree, feedback or later, with a checkbox whose state is
 * reported through onToggle.
 */
class PrivacyDialog(private val activity: Activity, private val callback: PrivacyDialogCallback) {

    interface PrivacyDialogCallback {
        fun onAgree()
        fun onFeedback()
        fun onLater()
        fun onToggle(isChecked: Boolean)
    }

    fun show() {
        val checkBox = CheckBox(activity)
        checkBox.setText(R.string.privacy_prompt_check)
        // Fires on every change, before any button is pressed, so the callback must keep the
        // latest value itself.
        checkBox.setOnCheckedChangeListener { _, isChecked -> callback.onToggle(isChecked) }
        // The dialog is not cancelable, so back and outside taps do nothing and it closes only
        // through one of the three buttons.
        AlertDialog.Builder(activity)
            .setTitle(R.string.privacy_title)
            .setMessage(R.string.privacy_prompt_message)
            .setView(checkBox)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_agree) { _, _ -> callback.onAgree() }
            .setNeutralButton(R.string.privacy_feedback) { _, _ -> callback.onFeedback() }
            .setNegativeButton(R.string.privacy_later) { _, _ -> callback.onLater() }
            .show()
    }
}
