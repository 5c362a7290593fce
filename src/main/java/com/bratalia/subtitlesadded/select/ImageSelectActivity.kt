/*
 * Shows a grid of the device's media and returns the user's pick, either to the picker config's
 * callback or as an activity result. After a 500 ms delay, queryMedia loads the media on an IO
 * coroutine and posts the list to updateMediaList. The first non-empty list builds the grid and
 * its adapter, and later lists are only submitted to it. The OK button in multi-select mode, or
 * the adapter's listener in single-select mode, ends in finishWithSelection. Every step reads the
 * shared PickerLauncher.INSTANCE.config, so that config must stay set while this screen is open.
 */
package com.bratalia.subtitlesadded.select

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.LayoutAnimationController
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalnolin.mediakit.picker.PickerDefaults
import com.dalnolin.mediakit.picker.PickerLauncher
import com.dalnolin.mediakit.picker.ResultCallback
import com.dalnolin.mediakit.selector.MediaLoader
import com.bratalia.base.BaseActivity
import com.bratalia.subtitlesadded.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImageSelectActivity : BaseActivity() {

    /**
     * Nullable because it is only looked up in initViews; the load callbacks dereference it with
     * !!.
     */
    private var recyclerView: RecyclerView? = null
    private lateinit var okText: TextView
    private lateinit var emptyImg: ImageView
    /**
     * Kept so that a new query can cancel one that is still running.
     */
    private var loadJob: Job? = null
    /**
     * Stays null until the first non-empty media list arrives, and onOkClick and
     * finishWithSelection dereference it with !!.
     */
    private var adapter: ImageSelectListAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_image_select
    }

    override fun initViews() {
        // 设置标题
        val titleTextView = findViewById<TextView>(R.id.tv_title)
        // config is read with !!, so this screen must only be opened after PickerLauncher has been
        // given a config; otherwise it throws here.
        val type = PickerLauncher.INSTANCE.config!!.mediaType

        if (type == PickerDefaults.instance.typeImage) {
            titleTextView.text = getString(R.string.title_select_photo)
        } else if (type == PickerDefaults.instance.typeVideo) {
            titleTextView.text = getString(R.string.title_select_video)
        } else {
            titleTextView.text = getString(R.string.title_select_media)
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { view ->
            onNavigationClick(view)
        }
        recyclerView = findViewById(R.id.recycler_view)
        okText = findViewById(R.id.select_ok)
        emptyImg = findViewById(R.id.empty_img)

        // In single-select mode the OK text gets no click listener, because selection finishes
        // through the adapter instead.
        if (!PickerLauncher.INSTANCE.config!!.isSingleSelect) {
            okText.setOnClickListener { view -> onOkClick(view) }
        }
        // The media query starts 500 ms after the views are set up, not at once.
        postDelayed({ onDelayedLoad() }, 500)
    }

    /**
     * The callback is optional, so with no callback set, leaving only closes the screen.
     */
    private fun onNavigationClick(view: View) {
        finish()
        PickerLauncher.INSTANCE.config?.callback?.onCancel()
    }

    private fun onOkClick(view: View) {
        val selectedCount = adapter!!.getSelectedData().size
        val config = PickerLauncher.INSTANCE.config!!
        val minCount = config.minCount
        // An empty selection is always refused, even when minCount is 0 or less; with minCount 2,
        // one selected item shows the toast and two finish.
        if (selectedCount != 0 && selectedCount >= minCount) {
            finishWithSelection()
        } else {
            Toast.makeText(applicationContext, "至少选择${minCount}个", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onDelayedLoad() {
        queryMedia()
    }

    /**
     * Each cell grows from 10% to full size around its own centre over 300 ms, slowing as it ends.
     */
    fun createEnterAnimation(): AnimationSet {
        val scaleAnimation = ScaleAnimation(
            0.10f, 1.0f, 0.10f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        scaleAnimation.interpolator = DecelerateInterpolator()
        scaleAnimation.duration = 300

        return AnimationSet(true).apply {
            addAnimation(scaleAnimation)
            duration = 300
        }
    }

    /**
     * A null or empty list only shows the empty image and hides OK. It does not touch the grid.
     */
    fun updateMediaList(view: RecyclerView, list: List<MediaData>?) {
        val isEmpty = list.isNullOrEmpty()
        if (isEmpty == false) {
            emptyImg.visibility = View.GONE
            val config = PickerLauncher.INSTANCE.config!!
            if (config.isSingleSelect == false) {
                okText.visibility = View.VISIBLE
            } else {
                okText.visibility = View.INVISIBLE
            }

            val adp = view.getAdapter()
            val lm = view.getLayoutManager()
            // The grid counts as built once the view has both an adapter and a layout manager, and
            // then the new list replaces the old one through the adapter's diff.
            if (adp != null && lm != null) {
                adapter?.submitList(list)
            } else {
                val enterAnimation = createEnterAnimation()
                val layoutAnimation =
                    LayoutAnimationController(enterAnimation).apply {
                        // The delay is a fraction of the 300 ms animation, so each cell starts 30
                        // ms after the one before; the fifth cell starts at 120 ms.
                        delay = 0.1f
                        order = LayoutAnimationController.ORDER_NORMAL
                    }

                view.setLayoutAnimation(layoutAnimation)

                // Four columns, scrolling vertically.
                view.layoutManager = GridLayoutManager(applicationContext, 4).apply {
                    orientation = GridLayoutManager.VERTICAL
                    reverseLayout = false
                }
                view.setHasFixedSize(true)

                val config = PickerLauncher
                    .INSTANCE
                    .config!!

                // With single selection the adapter finishes on the first tap.
                adapter = ImageSelectListAdapter(
                    config.isSingleSelect,
                    config.maxCount,
                    object : ImageSelectListAdapter.SelectionListener {
                        override fun onSelectionFull() {
                            finishWithSelection()
                        }
                    })
                view.adapter = adapter
                adapter?.submitList(list)
                // Scheduled after the adapter and list are set, so the cells animate in on the
                // first layout.
                view.scheduleLayoutAnimation()
            }
        } else {
            emptyImg.visibility = View.VISIBLE
            okText.visibility = View.INVISIBLE
        }
    }

    private fun queryMedia() {
        // Only one query runs at a time, because a running job is cancelled before a new one is
        // launched.
        if (loadJob?.isActive == true) {
            loadJob?.cancel()
        }

        loadJob = CoroutineScope(Dispatchers.IO).launch {
            MediaLoader.getInstance(applicationContext)
                .loadMedia(-1, object : ResultCallback {
                    override fun onResult(list: List<MediaData>) {
                        // Both outcomes reach the views through post rather than from the IO
                        // coroutine.
                        post {
                            updateMediaList(recyclerView!!, list)
                        }
                    }

                    // A load error shows the empty view, as an empty result does.
                    override fun onError(message: String) {
                        post { updateMediaList(recyclerView!!, null) }
                    }
                })
        }
    }

    /**
     * The callback takes priority: when one is set, no activity result is set. Both paths then
     * finish the screen.
     */
    private fun finishWithSelection() {
        val callback = PickerLauncher.INSTANCE.config?.callback
        if (callback != null) {
            callback.onPicked(adapter!!.getSelectedData())
        } else {
            // Without a callback the caller gets the selection in tap order under the
            // "selected_data_name" key.
            setResult(
                Activity.RESULT_OK, Intent().putParcelableArrayListExtra(
                    "selected_data_name",
                    adapter!!.getSelectedData()
                )
            )
        }
        finish()
    }
}
