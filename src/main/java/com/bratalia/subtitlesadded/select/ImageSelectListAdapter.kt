/*
 * Binds media items into picker grid cells that show a thumbnail, a type badge, a video duration
 * and the item's selection number. Taps go to onItemClick. In single-select mode the first tap is
 * reported at once through SelectionListener. Otherwise toggleSelection adds or removes the tapped
 * position, up to maxCount. Selection lives both in each item's isSelected flag and in
 * selectedPositions, the adapter positions in tap order, which set both the numbers shown and the
 * order getSelectedData returns.
 */
package com.bratalia.subtitlesadded.select

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalnolin.mediakit.picker.PickerDefaults
import com.dalnolin.mediakit.util.DurationFormatter
import com.bratalia.subtitlesadded.R

class ImageSelectListAdapter(
    val singleSelect: Boolean,
    private val maxCount: Int,
    val selectionListener: SelectionListener?
) :
    ListAdapter<MediaData, ImageSelectListAdapter.SelectViewHolder>(ImageSelectDiffCallback()) {

    /**
     * Holds adapter positions, not item ids, so each entry means whatever item is at that position
     * in the current list.
     */
    private val selectedPositions = mutableListOf<Int>()

    // DiffUtil 用于优化列表更新
    class ImageSelectDiffCallback : DiffUtil.ItemCallback<MediaData>() {
        // Both checks compare the same five fields, so an item whose isSelected differs counts as
        // a different item.
        override fun areItemsTheSame(oldItem: MediaData, newItem: MediaData): Boolean {
            return oldItem.id == newItem.id &&
                    oldItem.path == newItem.path &&
                    oldItem.mimeType == newItem.mimeType &&
                    oldItem.name == newItem.name &&
                    oldItem.isSelected == newItem.isSelected
        }

        override fun areContentsTheSame(oldItem: MediaData, newItem: MediaData): Boolean {
            return oldItem.id == newItem.id &&
                    oldItem.path == newItem.path &&
                    oldItem.mimeType == newItem.mimeType &&
                    oldItem.name == newItem.name &&
                    oldItem.isSelected == newItem.isSelected
        }
    }

    // ViewHolder 实现
    inner class SelectViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView =
            itemView.findViewById(R.id.imageView)
        val indexView: TextView =
            itemView.findViewById(R.id.index_text_view)
        val durationView: TextView =
            itemView.findViewById(R.id.tv_duration)
        val badgeView: ImageView =
            itemView.findViewById(R.id.iv_badge)
    }

    // ViewHolder 绑定
    override fun onBindViewHolder(holder: SelectViewHolder, position: Int) {
        val item = getItem(position)

        // 缩略图加载
        Glide.with(holder.itemView.getContext().getApplicationContext())
            .load(item.path).override(200, 200).centerCrop()
            .apply(
                RequestOptions()
                    .placeholder(R.mipmap.ic_launcher)
            )
            .into(holder.thumbnailView)

        // 媒体类型徽章显示
        holder.badgeView.visibility =
            if (PickerDefaults.instance.isImage(item.mimeType)) View.VISIBLE else View.INVISIBLE

        // 视频时长显示
        holder.durationView.visibility =
            if (PickerDefaults.instance.isVideo(item.mimeType)) View.VISIBLE else View.INVISIBLE

        // 格式化视频时长
        if (PickerDefaults.instance.isVideo(item.mimeType)) {
            holder.durationView.text =
                DurationFormatter.format(item.duration) // 格式化时长
        }

        // 选中状态显示
        if (item.isSelected) {
            if (holder.indexView.visibility != View.VISIBLE) {
                holder.indexView.visibility = View.VISIBLE
            }
            // The number is the item's rank in tap order; after tapping positions 5, 2 and 9,
            // position 9 shows "3", and after 2 is removed it shows "2".
            holder.indexView.text =
                (selectedPositions.indexOf(holder.getAdapterPosition()) + 1).toString()
        } else {
            // The text is only cleared when the view switches to INVISIBLE.
            if (holder.indexView.visibility != View.INVISIBLE) {
                holder.indexView.visibility = View.INVISIBLE
                holder.indexView.text = ""
            }
        }

        // 设置点击监听器
        holder.itemView.setOnClickListener { view -> onItemClick(holder, view) }
    }


    // 处理列表项点击事件
    private fun onItemClick(holder: SelectViewHolder, view: View) {
        // When singleSelect is true, only the first tap is recorded and selection finishes at once;
        // later taps add nothing because the list is no longer empty.
        if (singleSelect) {
            // Only the position is recorded; the item's isSelected flag is left unchanged.
            if (selectedPositions.size == 0) {
                selectedPositions.add(holder.getAdapterPosition())
                selectionListener?.onSelectionFull()
            }
        } else {
            toggleSelection(holder)
        }
    }

    // 切换选择状态
    private fun toggleSelection(holder: SelectViewHolder) {
        val pos = holder.getAdapterPosition()

        // 如果已经达到最大选择数量，不允许再选择
        if (selectedPositions.contains(pos) == false && selectedPositions.size >= maxCount) {
            Toast.makeText(holder.itemView.context, "最大只能选择${maxCount}个", Toast.LENGTH_SHORT).show()
            return
        }

        // 更新选择状态
        val item = getItem(pos)
        item.isSelected = !item.isSelected

        // 添加或移除选择位置
        if (selectedPositions.contains(pos)) {
            selectedPositions.remove(pos)
            notifyItemChanged(pos)
        } else {
            selectedPositions.add(pos)
        }

        // 通知所有已选择项目更新（确保显示正确的选择顺序）
        for (i in selectedPositions) {
            notifyItemChanged(i)
        }
    }

    // 获取选中的项目
    fun getSelectedData(): ArrayList<MediaData> {
        val selected = ArrayList<MediaData>()

        // The result is built from the current list's items at the stored positions, in tap order.
        for (pos in selectedPositions) {
            selected.add(getItem(pos))
        }
        return selected
    }

    // 选择监听器接口
    interface SelectionListener {
        fun onSelectionFull() // 选择完成时调用
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_img_layout, parent, false)
        return SelectViewHolder(itemView)
    }

    override fun submitList(list: List<MediaData>?) {
        // 提交列表副本
        val newList =
            if (list != null) ArrayList<MediaData>(list) else null
        super.submitList(newList)
    }
}
