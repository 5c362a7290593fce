/*
 * Binds each VideoFrameData to a cell. The cell is sized to the frame's item width, and the mask's
 * outer corners are rounded only on a clip's first and last cells. The image and the mask are
 * aligned to opposite edges, and Glide loads the matching video frame into the image.
 */
package com.bratalia.subtitlesadded.view.timeline

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dalnolin.mediakit.timeline.VideoFrameData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratalia.subtitlesadded.R

/**
 * frameWidth sets the mask width of every cell except a clip whose only cell is both first and
 * last.
 */
class VideoFrameAdapter(data: MutableList<VideoFrameData>, private val frameWidth: Int) : BaseQuickAdapter<VideoFrameData, BaseViewHolder>(
    R.layout.item_video_frame, data
) {

    override fun convert(helper: BaseViewHolder, videoFrame: VideoFrameData) {
        val image = helper.getView<ImageView>(R.id.iv_video)
        helper.itemView.layoutParams.width = videoFrame.itemWidth()
        val roundMask = helper.getView<RoundRectMask>(R.id.iv_mask)
        roundMask.setCornerRadiusDp(4f)
        // 指定对应的块上面的圆角

        roundMask.setCorners(
            videoFrame.isFirstItem(),
            videoFrame.isLastItem(),
            videoFrame.isFirstItem(),
            videoFrame.isLastItem()
        )
        val roundMaskLayoutParams = roundMask.layoutParams as FrameLayout.LayoutParams
        val imageLayoutParams = image.layoutParams as FrameLayout.LayoutParams
        // First cells pin the mask left and the image right, and all other cells the reverse.
        if (videoFrame.isFirstItem()) {
            roundMaskLayoutParams.gravity = Gravity.LEFT
            imageLayoutParams.gravity = Gravity.RIGHT
        } else {
            roundMaskLayoutParams.gravity = Gravity.RIGHT
            imageLayoutParams.gravity = Gravity.LEFT
        }
        // A one-cell clip is both first and last, so the image is shifted left by offsetX() and
        // the mask narrows to the item width; e.g. offsetX 20 moves the image 20 px left.
        if (videoFrame.isFirstItem() && videoFrame.isLastItem()) {
            imageLayoutParams.gravity = Gravity.LEFT
            imageLayoutParams.marginStart = -videoFrame.offsetX()
            roundMaskLayoutParams.width = videoFrame.itemWidth()
        } else {
            imageLayoutParams.marginStart = 0
            roundMaskLayoutParams.width = frameWidth
        }
        // frame() takes microseconds, hence the ×1000; the thumbnail request loads the same path
        // with no frame time and shows until the full request finishes.
        Glide.with(image).asBitmap()
            .load(videoFrame.videoData().path())
            .frame(videoFrame.frameTimeMs() * 1000)
            .thumbnail(Glide.with(image).asBitmap().load(videoFrame.videoData().path()))
            .into(image)
    }
}
