package com.bratalia.subtitlesadded.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pager over views that are already children of the container; count must not exceed the
 * container's child count.
 */
class MyViewPagerAdapter(
    private val count: Int,
    private val enableDestroyItem: Boolean // 通过标志位判断是否执行 destroyItem
) : PagerAdapter() {
    private var pages: List<View>? = null

    override fun getCount(): Int = count

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    /**
     * Returns the child that was at position on the first call, so pages are never created here;
     * a page that destroyItem removed is added back.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = (pages ?: List(count) { container.getChildAt(it) }.also { pages = it })[position]
        if (page.parent == null) container.addView(page)
        return page
    }

    /**
     * With enableDestroyItem false, pages stay attached when the pager drops them.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        if (enableDestroyItem) {
            container.removeView(obj as View)
        }
    }
}
