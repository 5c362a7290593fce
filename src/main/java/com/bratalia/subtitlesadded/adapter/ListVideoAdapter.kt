/*
 * Shows a list of video items in a RecyclerView, with each row drawn by an inner view class whose
 * binding receives a VideoMediaData. The adapter keeps its own copy of the items and one menu
 * listener, which it copies into each row as the row is bound. Rows bound before a later
 * setMenuOnClickListener call keep the old listener until they are rebound. Tapping a row's
 * thumbnail first checks that the file still exists. If it does, the row opens the subtitle editor
 * when the item has a draft id, or plain playback otherwise; if the file is gone, it only shows a
 * short toast.
 */
package com.bratalia.subtitlesadded.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.dalnolin.mediakit.util.VideoFileManager
import com.bratalia.base.BaseObservableBean
import com.bratalia.base.BaseVMView
import com.bratalia.base.BaseViewHolder
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.activity.AddSubtitleActivity
import com.bratalia.subtitlesadded.activity.VideoPlayActivity
import com.bratalia.subtitlesadded.bean.VideoMediaData
import com.bratalia.subtitlesadded.databinding.ViewItemVideoLayoutBinding

class ListVideoAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * replaceData copies items into this list, so later changes to the caller's list do not show
     * until replaceData is called again.
     */
    private val videoList = ArrayList<BaseObservableBean>()

    interface OnMenuClickListener {
        fun onMenuClick(data: VideoMediaData, v: View)
    }

    /**
     * Copied into each row on bind; while it is null, menu taps do nothing.
     */
    private var menuListener: OnMenuClickListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val viewHolder = ItemVideoListViewHolder(parent.context)
        return BaseViewHolder(viewHolder)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val data = videoList[holder.adapterPosition]
        holder.bindView(data)
        val viewHolder = holder.viewHolder
        if (viewHolder is ItemVideoListViewHolder) {
            // Set on every bind because holders are reused and must pick up the listener that is
            // current at bind time.
            viewHolder.setMenuOnClickListener(menuListener)
        }
    }

    override fun getItemCount(): Int {
        return videoList.size
    }

    /**
     * Clears and then copies, so an empty list empties the view; notifyDataSetChanged redraws
     * every row because no diff is computed.
     */
    fun replaceData(newList: List<BaseObservableBean>) {
        videoList.clear()
        videoList.addAll(newList)
        notifyDataSetChanged()
    }

    fun setMenuOnClickListener(listener: OnMenuClickListener) {
        menuListener = listener
    }


    inner class ItemVideoListViewHolder(context: Context) :
        BaseVMView<VideoMediaData, ViewItemVideoLayoutBinding>(context) {
        /**
         * Shadows the adapter's field of the same name; onBindViewHolder sets it on each bind.
         */
        private var menuListener: OnMenuClickListener? = null

        override fun setDataToView(data: VideoMediaData) {
            (dataBinding as ViewItemVideoLayoutBinding).bean = data

            val binding = dataBinding
            binding?.let {
                it.imageMenu.setOnClickListener { v ->
                    menuListener?.let { c ->
                        c.onMenuClick(data, v)
                    }
                }

                it.imageShowVideo.setOnClickListener {
                    // Requires a non-null path, since the !! throws on null before the existence
                    // check runs.
                    if (VideoFileManager.fileExists(data.path!!)) {
                        // An item with a draft id reopens that draft: the path goes under
                        // video_path as a one-element list, and the id goes under video_uuid as
                        // its string form.
                        if (data.draftUuid != null) {
                            val intent =
                                Intent(context, AddSubtitleActivity::class.java).apply {
                                    putStringArrayListExtra("video_path", arrayListOf(data.path!!))
                                    putExtra("video_uuid", data.draftUuid.toString())
                                }
                            context.startActivity(intent)
                        } else {
                            // Without a draft, the same video_path key carries a single string
                            // instead of a list.
                            val intent = Intent(context, VideoPlayActivity::class.java).apply {
                                putExtra("video_path", data.path!!)
                            }
                            context.startActivity(intent)
                        }
                    } else {
                        Toast.makeText(context, "文件已不存在", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        override fun getLayoutId(): Int {
            return R.layout.view_item_video_layout
        }

        fun setMenuOnClickListener(listener: OnMenuClickListener?) {
            menuListener = listener
        }
    }
}
