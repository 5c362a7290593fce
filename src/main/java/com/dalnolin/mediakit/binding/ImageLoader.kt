/*
 * Data-binding adapters that set views from layout expressions: one toggles visibility, one loads
 * a URL into an ImageView through Glide, and one swaps between play and stop drawables. Each is
 * @JvmStatic so the generated binding code can call it without an instance.
 */
package com.dalnolin.mediakit.binding

import android.view.View
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bratalia.subtitlesadded.R

object ImageLoader {

    @JvmStatic
    @BindingAdapter("isInvisible")
    fun bindSelection(view: View, isInvisible: Boolean) {
        view.visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
    }

    @JvmStatic
    @BindingAdapter("imageCenterCropFromUrl")
    fun bindCenterCropUrl(view: ImageView, url: String?) {
        // A null or empty URL starts no request, so the view keeps whatever image it already
        // shows.
        if (!url.isNullOrEmpty()) {
            Glide.with(view.context.applicationContext)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .override(300, 300)
                .into(view)
        }
    }


    @JvmStatic
    @BindingAdapter("changePlayImg")
    fun bindPlayImage(view: ImageView, isPlaying: Boolean) {
        view.setImageResource(if (isPlaying) R.drawable.audio_play else R.drawable.audio_stop)
    }
}
