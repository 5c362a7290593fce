package com.bratalia.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

/**
 * An item view: inflates getLayoutId() through data binding and shows one T in setDataToView.
 */
abstract class BaseVMView<T, DB : ViewDataBinding>(val context: Context) {

    /**
     * Null until view is first read; the lazy block sets it.
     */
    var dataBinding: DB? = null
        private set

    /**
     * Inflated once, on first access, and reused after that.
     */
    val view: View by lazy {
        // Inflated against a parent so that the layout keeps its own width and height; not attached.
        val binding: DB = DataBindingUtil.inflate(LayoutInflater.from(context), getLayoutId(), FrameLayout(context), false)
        dataBinding = binding
        binding.root
    }

    abstract fun getLayoutId(): Int

    abstract fun setDataToView(data: T)
}
