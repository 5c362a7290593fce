/*
 * Lists colour swatches and marks the selected one with a check. Each swatch holds either a colour
 * string or an empty string, and the empty one is shown as a none icon. The selection and a
 * colorRequired flag live in the adapter, and selectColor sets both from outside. A tap changes
 * the selection unless it picks the empty swatch while a colour is required; in that case a toast
 * is shown and nothing else changes. Every selection change redraws all rows.
 */
package com.bratalia.subtitlesadded.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bratalia.base.BaseVMView
import com.bratalia.base.BaseViewHolder
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.bean.sub.PanelColorBean
import com.bratalia.subtitlesadded.databinding.ViewItemColorLayoutBinding

class PanelColorAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val colorList = ArrayList<PanelColorBean>()
    private var selectedColor: PanelColorBean? = null
    /**
     * When true, the empty swatch is drawn on grey and tapping it is refused with a toast.
     */
    private var colorRequired: Boolean = false

    interface OnColorClickListener {
        fun onColorClick(color: String, v: View)
    }

    private var clickListener: OnColorClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val viewHolder = ItemPanelColorViewHolder(parent.context)
        return BaseViewHolder(viewHolder)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val data = colorList[holder.adapterPosition]
        holder.bindView(data)
    }

    override fun getItemCount(): Int {
        return colorList.size
    }

    /**
     * An empty list is ignored and the current items stay.
     */
    fun replaceData(newList: List<PanelColorBean>) {
        if (newList.isNotEmpty()) {
            colorList.clear()
            colorList.addAll(newList)
            notifyDataSetChanged()
        }
    }


    fun setPanelColorOnClickListener(listener: OnColorClickListener) {
        clickListener = listener
    }

    /**
     * A null or empty colour selects the first item, even when that item is the empty swatch, and
     * a colour not in the list keeps the old selection. The required flag is stored and the redraw
     * runs even when the list is empty.
     */
    fun selectColor(color: String?, required: Boolean) {
        colorRequired = required
        if (colorList.isNotEmpty()) {
            val select = if (color != null && color.isNotEmpty()) {
                colorList.find { it.color == color }
            } else {
                colorList[0]
            }
            if (select != null) {
                selectedColor = select
            }
        }
        notifyDataSetChanged()
    }


    inner class ItemPanelColorViewHolder(context: Context) :
        BaseVMView<PanelColorBean, ViewItemColorLayoutBinding>(context) {

        @SuppressLint("NotifyDataSetChanged")
        override fun setDataToView(data: PanelColorBean) {
            val binding = dataBinding
            binding!!.let {
                it.cardView.setOnClickListener { v ->
                    if (data.color == "" && colorRequired) {
                        Toast.makeText(context, "文字必须有颜色哦", Toast.LENGTH_SHORT).show()
                    } else {
                        selectedColor = data
                        notifyDataSetChanged()
                        clickListener?.let { c ->
                            c.onColorClick(data.color, view)
                        }
                    }
                }
                
                // An empty colour shows the none icon over grey when a colour is required, and
                // over white otherwise.
                if (data.color.isEmpty()) {
                    it.colorImage.setImageResource(R.drawable.icon_none)
                    if (colorRequired) {
                        it.colorImage.setBackgroundColor(Color.GRAY)
                    }else {
                        it.colorImage.setBackgroundColor(Color.WHITE)
                    }

                } else {
                    // Clears any none icon left over from a recycled row; Color.parseColor throws
                    // IllegalArgumentException for a string it cannot parse, such as one that is
                    // not in #RRGGBB form.
                    it.colorImage.setImageBitmap(null)
                    it.colorImage.setBackgroundColor(Color.parseColor(data.color))
                }

                // Set in both directions on every bind so that recycled rows do not keep a stale
                // check.
                if (selectedColor == data) {
                    it.checkImage.visibility =  View.VISIBLE
                } else {
                    it.checkImage.visibility =  View.INVISIBLE
                }
            }
        }

        override fun getLayoutId(): Int {
            return R.layout.view_item_color_layout
        }
    }
}
