package com.bratalia.base

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/**
 * Screen with a view model of type VM (made from the type argument) and a data binding DB for its
 * layout; the binding's lifecycle owner is the screen, so LiveData bindings update.
 */
abstract class BaseMVVMActivity<VM : BaseViewModel, DB : ViewDataBinding> : BaseActivity() {

    lateinit var mViewModel: VM

    lateinit var mDatabind: DB

    init {
        // Runs before onCreate, so BaseActivity takes the initBinding path instead of
        // setContentView.
        isMvvmMode = true
    }

    override fun initBinding() {
        // VM is read from the subclass's type argument, so it must be a concrete class there.
        mViewModel = ViewModelProvider(this).get(typeArgument(javaClass))
        mDatabind = DataBindingUtil.setContentView(this, getLayoutId())
        mDatabind.lifecycleOwner = this
        // initViews runs after the binding exists, so it may use mDatabind.
        initViews()
    }
}

/** The class given as the first type argument of the nearest generic superclass of [clazz]. */
@Suppress("UNCHECKED_CAST")
internal fun <VM> typeArgument(clazz: Class<*>): Class<VM> {
    var type = clazz.genericSuperclass
    var current: Class<*>? = clazz
    // A type variable as first argument, as in an intermediate generic class, is skipped and the
    // walk moves one superclass up.
    while (type !is ParameterizedType || type.actualTypeArguments[0] !is Class<*>) {
        current = current!!.superclass
        type = current.genericSuperclass
    }
    return type.actualTypeArguments[0] as Class<VM>
}
