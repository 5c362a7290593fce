/*
 * Activity base that gives MVVM screens a shared AppViewModel fetched lazily through the
 * application's provider. The lookup runs on the first read of appViewModel, and it throws if the
 * Application does not extend BaseApp.
 */
package com.bratalia.subtitlesadded.base

import androidx.databinding.ViewDataBinding
import com.bratalia.base.BaseApp
import com.bratalia.base.BaseMVVMActivity
import com.bratalia.base.BaseViewModel
import com.bratalia.subtitlesadded.viewmodel.AppViewModel
import java.util.Objects

/**
 * 项目特性 MVVM基类，简单解耦
 */
abstract class AppBaseMVVMActivity<VM : BaseViewModel, DB : ViewDataBinding> :
    BaseMVVMActivity<VM, DB>() {

    /**
     * 获取项目自定义ViewModel
     */
    private val appViewModelLazy: Lazy<AppViewModel> = lazy {
        // A non-BaseApp application casts to null, so requireNonNull throws NullPointerException
        // with this message.
        val app = Objects.requireNonNull(
            application as? BaseApp,
            "你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法"
        )
        // The lookup goes through the application's provider, not this activity's own ViewModel
        // store.
        app!!.getAppViewModelProvider().get(AppViewModel::class.java)
    }

    /**
     * The first read triggers the lookup, and later reads reuse the cached value.
     */
    val appViewModel: AppViewModel
        get() = appViewModelLazy.value
}
