/*
 * Lists text animation choices and marks the selected one with a visible card. The selection lives
 * in the adapter field selectedAnimation. It is set either from outside by selectAnimation or by
 * tapping an item, and every change redraws all rows so that only the matching row shows its card.
 * Items of type NONE use a bundled icon, and all others load a GIF from the app's assets named
 * after the bean's name. A tap updates the selection before it calls the listener.
 */
package com.bratalia.subtitlesadded.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalnolin.mediakit.render.text.GlTextAnimationType
import com.bumptech.glide.Glide
import com.bratalia.base.BaseVMView
import com.bratalia.base.BaseViewHolder
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.bean.sub.PanelAnimationBean
import com.bratalia.subtitlesadded.databinding.ViewItemAnimationLayoutBinding

class PanelAnimationAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val animationList = ArrayList<PanelAnimationBean>()
    /**
     * Compared with == against each bound item, so matching follows the bean's equals; while it is
     * null, no row shows its card.
     */
    private var selectedAnimation: PanelAnimationBean? = null

    interface OnAnimationClickListener {
        fun onAnimationClick(bean: PanelAnimationBean, v: View)
    }

    private var clickListener: OnAnimationClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val viewHolder = ItemPanelAnimationViewHolder(parent.context)
        return BaseViewHolder(viewHolder)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val data = animationList[holder.adapterPosition]
        holder.bindView(data)
    }

    override fun getItemCount(): Int {
        return animationList.size
    }

    /**
     * Leaves selectedAnimation as it is, so an earlier selection stays marked if an equal bean is
     * in the new list.
     */
    fun replaceData(newList: List<PanelAnimationBean>) {
        animationList.clear()
        animationList.addAll(newList)
        notifyDataSetChanged()
    }


    fun setPanelAnimationOnClickListener(listener: OnAnimationClickListener) {
        clickListener = listener
    }

    /**
     * A null bean or an empty list does nothing; a bean that is not in the list keeps the old
     * selection but still triggers a redraw.
     */
    fun selectAnimation(bean: PanelAnimationBean?) {
        if (bean != null) {
            if (animationList.isNotEmpty()) {
                val animation = animationList.find { it == bean }
                if (animation != null) {
                    selectedAnimation = animation
                }
                notifyDataSetChanged()
            }
        }
    }

    inner class ItemPanelAnimationViewHolder(context: Context) :
        BaseVMView<PanelAnimationBean, ViewItemAnimationLayoutBinding>(context) {

        override fun setDataToView(data: PanelAnimationBean) {
            val binding = dataBinding
            binding?.let {
                it.animationImage.setOnClickListener { v ->
                    selectedAnimation = data
                    notifyDataSetChanged()
                    clickListener?.let { c ->
                        c.onAnimationClick(data, v)
                    }
                }

                if (data.type == GlTextAnimationType.NONE) {
                    it.animationImage.setImageResource(R.drawable.icon_none)
                } else {
                    // For example, a bean named x loads animation/x.gif from the assets folder.
                    Glide.with(context).load("file:///android_asset/animation/${data.name}.gif").into(it.animationImage)
                }

                // Set on every bind in both directions, because a recycled row would otherwise
                // keep the previous item's card state.
                if (selectedAnimation == data) {
                    it.cardImage.visibility =  View.VISIBLE
                } else {
                    it.cardImage.visibility =  View.INVISIBLE
                }
            }
        }

        override fun getLayoutId(): Int {
            return R.layout.view_item_animation_layout
        }
    }
}
