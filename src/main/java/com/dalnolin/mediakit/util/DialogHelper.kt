/*
 * Builds and shows the app's modal dialogs (message, confirm, progress and text input) from
 * inflated layouts, plus a popup menu anchored to the bottom of the window. Each show method fills
 * its layout's texts and click handlers, calls dismissDialog to close the earlier dialog, stores
 * the new AlertDialog in the shared field and then calls showDialog, which sizes and centers the
 * window before showing it. Confirm-dialog buttons close the dialog before calling the caller's
 * listener, while the input dialog's buttons leave closing to the listener. The popup menu keeps
 * its own field, separate from the dialog field, and a call while it is showing does nothing.
 */
package com.dalnolin.mediakit.util

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bratalia.subtitlesadded.R

/**
 * Holds only one dialog at a time: each show method dismisses the earlier dialog and overwrites
 * the shared field with the new one.
 */
object DialogHelper {

    /**
     * Cleared only when dismissDialog actually closes a showing dialog, so a dialog that was never
     * shown or was already closed stays referenced until the next show method replaces it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Public so callers can check or close the menu; showPopupMenu reads its isShowing flag to
     * refuse a second menu.
     */
    var popupWindow: PopupWindow? = null

    // 显示消息弹窗
    fun showMessage(context: Context, msg: String) {
        val builder = AlertDialog.Builder(context, R.style.MyDialog)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_message, null, false)
        val msgTv = dialogView.findViewById<TextView>(R.id.m_dialog_msg_tv)
        msgTv.text = msg

        // Dismissing before the assignment below matters: once the field is overwritten, the
        // earlier dialog could no longer be reached and would stay on screen.
        dismissDialog()
        dialog = builder.setView(dialogView).create()
        // Neither the back key nor an outside touch closes the message dialog; only dismissDialog
        // or another show call removes it.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        showDialog()
    }

    // 确认弹窗
    fun showConfirmDialog(context: Context, canCancel: Boolean,
                         titleText: String,
                         messageText: String,
                         clickListener: ConfirmListener) {
        val builder = AlertDialog.Builder(context, R.style.MyDialog)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null, false)

        val titleTv = dialogView.findViewById<TextView>(R.id.dialog_title_tv)
        val dialogAgreeTv = dialogView.findViewById<Button>(R.id.dialog_agree_tv)
        val dialogExitTv = dialogView.findViewById<TextView>(R.id.dialog_exit_tv)
        val msgTv = dialogView.findViewById<TextView>(R.id.dialog_msg_tv)

        titleTv.text = titleText
        msgTv.text = messageText

        // Because the dialog is closed before the callback runs, a listener that opens a new
        // dialog from onConfirm or onCancel keeps that new dialog open.
        dialogAgreeTv.setOnClickListener {
            onConfirmClick(clickListener, it)
        }
        dialogExitTv.setOnClickListener {
            onCancelClick(clickListener, it)
        }

        dismissDialog()
        dialog = builder.setView(dialogView).create()
        // When canCancel is true, a back press or outside touch closes the dialog without calling
        // either listener method.
        dialog!!.setCanceledOnTouchOutside(canCancel)
        dialog!!.setCancelable(canCancel)
        showDialog()
    }

    private fun showDialog() {
        // Any exception from setting attributes or showing is swallowed, and the dialog is simply
        // not shown.
        try {
            val layoutParams = dialog!!.window!!.attributes
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.gravity = Gravity.CENTER
            layoutParams.windowAnimations = R.style.dialog
            dialog!!.window!!.attributes = layoutParams
            // The earlier dialog was dismissed before the field took the new one, which is not
            // showing yet.
            if (dialog!!.isShowing) {
                dismissDialog()
            }
            dialog!!.show()
        } catch (e: Exception) {
        }
    }

    fun dismissDialog() {
        dialog?.let {
            // A dialog left over from a destroyed activity has lost its window (no parent) and
            // dismiss() would throw on it.
            if (it.isShowing && it.window!!.decorView.parent != null) {
                // Only this branch clears the field; a dialog that is not showing keeps its
                // reference.
                it.dismiss()
                dialog = null
            }
        }
    }

    private fun onConfirmClick(clickListener: ConfirmListener, v: View) {
        dismissDialog()
        clickListener.onConfirm()
    }

    private fun onCancelClick(clickListener: ConfirmListener, v: View) {
        dismissDialog()
        clickListener.onCancel()
    }

    /**
     * Callbacks for the confirm dialog, each called after the dialog has been closed.
     */
    interface ConfirmListener {
        fun onConfirm()
        fun onCancel()
    }

    // 显示加载弹窗
    @SuppressLint("InflateParams")
    fun showProgressDialog(context: Context, canClose: Boolean,
                           msg: String, listener: View.OnClickListener?): ProgressBar {
        val builder = AlertDialog.Builder(context, R.style.MyDialog)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_export_progress, null, false)
        val msgTv = dialogView.findViewById<TextView>(R.id.m_dialog_msg_tv)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.m_close_pb)
        val closeTv = dialogView.findViewById<TextView>(R.id.m_close_tv)

        // The close view never dismisses the dialog here; closing depends on the passed listener,
        // and with a null listener the tap does nothing.
        if (canClose) {
            closeTv.visibility = View.VISIBLE
        } else {
            closeTv.visibility = View.GONE
        }
        if (listener != null) {
            closeTv.setOnClickListener(listener)
        }

        progressBar.visibility = View.VISIBLE
        msgTv.text = msg

        dismissDialog()
        dialog = builder.setView(dialogView).create()
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        showDialog()

        // Returns the shown dialog's own progress bar so the caller can update it directly.
        return progressBar
    }

    // 显示输入名称弹窗
    fun showInputDialog(context: Context, name: String, clickListener: InputListener) {
        val builder = AlertDialog.Builder(context, R.style.MyDialog)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_input_text, null, false)
        val dialogSaveTv = dialogView.findViewById<Button>(R.id.dialog_save_tv)
        val dialogExitTv = dialogView.findViewById<TextView>(R.id.dialog_cancel_tv)
        val dialogClearIv = dialogView.findViewById<ImageView>(R.id.dialog_clear_iv)
        val msgEt = dialogView.findViewById<EditText>(R.id.dialog_msg_et)
        msgEt.setText(name)
        dialogSaveTv.setOnClickListener {
            onInputConfirmClick(clickListener, msgEt, it)
        }
        dialogExitTv.setOnClickListener {
            onInputCancelClick(clickListener, it)
        }
        dialogClearIv.setOnClickListener {
            clearInputClick(msgEt, it)
        }

        dismissDialog()
        // Cancelable settings keep the AlertDialog defaults here, so a back press closes the
        // dialog without calling InputListener.onCancel.
        dialog = builder.setView(dialogView).create()
        try {
            // The delay lets showDialog below attach the window first, so the focus and keyboard
            // requests run against a visible field.
            msgEt.postDelayed({
                focusAndShowKeyboard(msgEt)
            }, 300L)
        } catch (e: Exception) {
        }
        showDialog()
    }

    private fun clearInputClick(msgEt: EditText, v: View) {
        msgEt.setText("")
    }

    /**
     * 获取焦点并显示软键盘
     */
    fun focusAndShowKeyboard(editView: EditText) {
        // Focus is requested before and after enabling touch-mode focus, and selectAll highlights
        // the prefilled name so typing replaces it.
        editView.requestFocus()
        editView.isFocusableInTouchMode = true
        editView.selectAll()
        editView.requestFocus()
        val inputManager = editView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(editView, 0)
    }

    private fun onInputConfirmClick(clickListener: InputListener, msgEt: EditText, v: View) {
        // Passes the raw text, untrimmed and possibly empty, and leaves the dialog open for the
        // listener to close.
        clickListener.onConfirm(msgEt.text.toString())
    }

    private fun onInputCancelClick(clickListener: InputListener, v: View) {
       clickListener.onCancel()
    }

    interface InputListener {
        fun onConfirm(txt:String)
        fun onCancel()
    }


    // 显示弹出菜单
    @SuppressLint("InflateParams")
    fun showPopupMenu(v: View, showCopy: Boolean, listener: PopupMenuListener) {
        // Prevents stacking a second menu over one that is already open.
        if (popupWindow?.isShowing == true) {
            return
        }

        val contentView = LayoutInflater.from(v.context)
            .inflate(R.layout.dialog_video_manage, null, false)
        // Full width and as tall as its content; the final true makes the popup focusable.
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        val dismissLayout = contentView.findViewById<RelativeLayout>(R.id.pop_bdy)
        val txtRename = contentView.findViewById<TextView>(R.id.menu_rename)
        val txtCopy = contentView.findViewById<TextView>(R.id.menu_copy)
        val txtDelete = contentView.findViewById<TextView>(R.id.menu_delete)
        val txtShare = contentView.findViewById<TextView>(R.id.menu_share)

        // Exactly one of share or copy is visible, chosen by showCopy.
        if (showCopy) {
            txtShare.visibility = View.GONE
            txtCopy.visibility = View.VISIBLE
        } else {
            txtShare.visibility = View.VISIBLE
            txtCopy.visibility = View.GONE
        }
        txtShare.setOnClickListener { onShareClick(listener, it) }
        // Tapping the popup's body closes it without notifying the listener.
        dismissLayout.setOnClickListener { dismissPopupClick(it) }
        txtRename.setOnClickListener { onRenameClick(listener, it) }
        txtCopy.setOnClickListener { onCopyClick(listener, it) }
        txtDelete.setOnClickListener { onDeleteClick(listener, it) }

        popupWindow!!.animationStyle = R.style.take_photo_anim
        popupWindow!!.showAtLocation(v, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Each menu handler closes the popup before calling the listener.
     */
    private fun onRenameClick(clickListener: PopupMenuListener, v: View) {
        popupWindow?.dismiss()
        clickListener.onRename()
    }

    private fun dismissPopupClick(v: View) {
        popupWindow?.dismiss()
    }

    private fun onShareClick(clickListener: PopupMenuListener, v: View) {
        popupWindow?.dismiss()
        clickListener.onShare()
    }

    private fun onCopyClick(clickListener: PopupMenuListener, v: View) {
        popupWindow?.dismiss()
        clickListener.onCopy()
    }

    private fun onDeleteClick(clickListener: PopupMenuListener, v: View) {
        popupWindow?.dismiss()
        clickListener.onDelete()
    }

    interface PopupMenuListener {
        fun onRename()
        fun onCopy()
        fun onShare()
        fun onDelete()
    }
}
