package com.dalnolin.mediakit.binding

import android.view.View
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.bratalia.subtitlesadded.R

object ImageLoader {

    @JvmStatic
    @BindingAdapter("isInvisible")
    fun bindInvisible(view: View, isInvisible: Boolean) {
        // INVISIBLE keeps the view's layout space, so neighbours don't shift when it toggles.
        view.visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
    }

    @JvmStatic
    @BindingAdapter("imageCenterCropFromUrl")
    fun bindCenterCropUrl(view: ImageView, url: String?) {
        // A null or empty url skips the load and leaves whatever image the view already shows.
        if (!url.isNullOrEmpty()) {
            com.dalnolin.mediakit.k5.r.a(view.context.applicationContext)
                .p(url)
                .B0(com.dalnolin.mediakit.g1.c.k())
                .e()
                .T(300, 300)
                .t0(view)
        }
    }


    @JvmStatic
    @BindingAdapter("changePlayImg")
    fun bindPlayImage(view: ImageView, isPlaying: Boolean) {
        view.setImageResource(if (isPlaying) R.drawable.audio_play else R.drawable.audio_stop)
    }
}
