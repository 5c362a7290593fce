/*
 * Sets up a fragment's view model and bound view in onCreateView, then calls initViews from
 * onViewCreated, once the view exists.
 */
package com.bratalia.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Fragment counterpart of BaseMVVMActivity: view model from the type argument, bound layout from
 * getLayoutId(), then initViews().
 */
abstract class BaseMVVMFragment<VM : BaseViewModel, DB : ViewDataBinding> : Fragment() {

    lateinit var mViewModel: VM

    lateinit var mDatabind: DB

    abstract fun getLayoutId(): Int

    open fun initViews() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to this fragment, so it outlives view recreation while the fragment lives.
        mViewModel = ViewModelProvider(this).get(typeArgument(javaClass))
        mDatabind = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        // The view's lifecycle, not the fragment's, so LiveData bindings stop when the view is
        // destroyed.
        mDatabind.lifecycleOwner = viewLifecycleOwner
        return mDatabind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }
}
