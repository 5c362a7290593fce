/*
 * Lists font choices and marks the selected one with a check. Each font other than the one named
 * "none" shows sample text in its typeface, while "none" shows an image instead. The selection is
 * the adapter's selectedFont. It is reset to the first item whenever replaceData loads a non-empty
 * list, and it is then changed by selectFont or by a tap. Every change redraws all rows.
 */
package com.bratalia.subtitlesadded.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bratalia.base.BaseVMView
import com.bratalia.base.BaseViewHolder
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.bean.sub.PanelFontBean
import com.bratalia.subtitlesadded.databinding.ViewItemFontLayoutBinding

class PanelFontAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val fontList = ArrayList<PanelFontBean>()
    private var selectedFont: PanelFontBean? = null

    interface OnFontClickListener {
        fun onFontClick(bean: PanelFontBean, v: View)
    }

    private var clickListener: OnFontClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val viewHolder = ItemPanelFontViewHolder(parent.context)
        return BaseViewHolder(viewHolder)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val data = fontList[holder.adapterPosition]
        holder.bindView(data)
    }

    override fun getItemCount(): Int {
        return fontList.size
    }

    /**
     * An empty list is ignored; otherwise the first font becomes selected, which overrides any
     * earlier selectFont, so call selectFont after this method.
     */
    fun replaceData(newList: List<PanelFontBean>) {
        if (newList.isNotEmpty()) {
            fontList.clear()
            fontList.addAll(newList)
            selectedFont = fontList[0]
            notifyDataSetChanged()
        }
    }


    fun setPanelFontOnClickListener(listener: OnFontClickListener) {
        clickListener = listener
    }

    /**
     * A null bean or an empty list does nothing; a bean that is not in the list keeps the old
     * selection but still triggers a redraw.
     */
    fun selectFont(bean: PanelFontBean?) {
        if (bean != null) {
            if (fontList.isNotEmpty()) {
                val font = fontList.find { it == bean }
                if (font != null) {
                    selectedFont = font
                }
                notifyDataSetChanged()
            }
        }
    }

    inner class ItemPanelFontViewHolder(context: Context) :
        BaseVMView<PanelFontBean, ViewItemFontLayoutBinding>(context) {

        @SuppressLint("NotifyDataSetChanged")
        override fun setDataToView(data: PanelFontBean) {
            val binding = dataBinding
            binding!!.let {
                // The selection changes and a redraw is requested before the listener runs.
                it.cardView.setOnClickListener { v ->
                    selectedFont = data
                    notifyDataSetChanged()
                    clickListener?.let { c ->
                        c.onFontClick(data, view)
                    }
                }
                // The typeface is set only for real fonts; the "none" row leaves fontText
                // unchanged, and that view is hidden anyway.
                if (data.name != "none") {
                    it.fontText.typeface = data.typeface
                    it.fontImage.visibility =  View.INVISIBLE
                    it.fontText.visibility =  View.VISIBLE
                } else {
                    it.fontImage.visibility =  View.VISIBLE
                    it.fontText.visibility =  View.INVISIBLE
                }

                // Set in both directions on every bind so that a recycled row does not keep the
                // previous item's check.
                if (selectedFont == data) {
                    it.checkImage.visibility =  View.VISIBLE
                } else {
                    it.checkImage.visibility =  View.INVISIBLE
                }
            }
        }

        override fun getLayoutId(): Int {
            return R.layout.view_item_font_layout
        }
    }
}
