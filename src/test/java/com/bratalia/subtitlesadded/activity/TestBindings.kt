package com.bratalia.subtitlesadded.activity

import android.view.View
import androidx.databinding.DataBinderMapper
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.MergedDataBinderMapper
import androidx.databinding.ViewDataBinding
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.databinding.ActivityShareBindingImpl
import com.bratalia.subtitlesadded.databinding.ActivityVideoPlayBindingImpl

/**
 * While the app's DataBinderMapperImpl is left out of the build (it needs every screen's binding),
 * DataBindingUtil gets a mapper for the share and player layouts; once it compiles, this does nothing.
 */
object TestBindings {
    fun register() {
        try {
            Class.forName("com.bratalia.subtitlesadded.DataBinderMapperImpl")
            return
        } catch (e: ClassNotFoundException) {
        }
        val field = DataBindingUtil::class.java.getDeclaredField("sMapper")
        field.isAccessible = true
        (field.get(null) as MergedDataBinderMapper).addMapper(Mapper())
    }

    class Mapper : DataBinderMapper() {
        override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
            when (layoutId) {
                R.layout.activity_share -> ActivityShareBindingImpl(component, view)
                R.layout.activity_video_play -> ActivityVideoPlayBindingImpl(component, view)
                else -> null
            }

        override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

        override fun getLayoutId(tag: String?): Int = 0

        override fun convertBrIdToString(localId: Int): String? = null
    }
}
