package com.bratalia.base

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView holder around a BaseVMView; bindView hands the data to it.
 */
class BaseViewHolder(val viewHolder: BaseVMView<*, *>) : RecyclerView.ViewHolder(viewHolder.view) {

    /**
     * The cast is unchecked: data must be the T of the wrapped view.
     */
    @Suppress("UNCHECKED_CAST")
    fun bindView(data: Any) {
        (viewHolder as BaseVMView<Any, *>).setDataToView(data)
    }
}
