/*
 * INSTANCE lazily creates one shared launcher, using double-checked locking over a volatile field.
 * start stores the given config on the launcher, where it stays after the call, and then opens
 * ImageSelectActivity.
 */
package com.dalnolin.mediakit.picker

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.bratalia.subtitlesadded.select.ImageSelectActivity

class PickerLauncher {
    var config: PickerConfig? = null
    fun start(context: Context, config: PickerConfig) {
        this.config = config
        val intent = Intent(context, ImageSelectActivity::class.java)
        // NEW_TASK lets start be called with a non-Activity context, such as the application
        // context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    companion object {
        // 为了全局使用
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: PickerLauncher? = null
        val INSTANCE: PickerLauncher
            get() {
                if (instance == null) {
                    synchronized(PickerLauncher::class.java) {
                        if (instance == null) {
                            instance = PickerLauncher()
                        }
                    }
                }
                return instance!!
            }
    }
}
