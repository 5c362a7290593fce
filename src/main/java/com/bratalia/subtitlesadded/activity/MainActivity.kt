/*
 * Runs the home screen, which lists saved drafts and finished works on two swipeable pages and
 * lets the user start a new subtitle job by picking videos. The lists come from shared LiveData on
 * appViewModel, and each list feeds its own ListVideoAdapter. Draft rename, copy and delete go
 * through mViewModel, whose result LiveData triggers a draft reload. Work rename and delete act on
 * files directly and then reload the works. Storage permission gates both the picker and the first
 * load, and a privacy prompt is shown at most once per day until the user agrees.
 */
package com.bratalia.subtitlesadded.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalnolin.mediakit.dialog.PrivacyDialog
import com.dalnolin.mediakit.picker.PickCallback
import com.dalnolin.mediakit.picker.PickerConfig
import com.dalnolin.mediakit.picker.PickerDefaults
import com.dalnolin.mediakit.picker.PickerLauncher
import com.dalnolin.mediakit.util.DialogHelper
import com.dalnolin.mediakit.util.Permissions
import com.dalnolin.mediakit.util.SettingsStore
import com.dalnolin.mediakit.util.ShareHelper
import com.dalnolin.mediakit.util.VideoFileManager
import com.dotools.privacy.WebFeedBackActivity
import com.dotools.umlibrary.UMPostUtils
import com.google.android.material.tabs.TabLayout
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.adapter.ListVideoAdapter
import com.bratalia.subtitlesadded.adapter.MyViewPagerAdapter
import com.bratalia.subtitlesadded.base.AppBaseMVVMActivity
import com.bratalia.subtitlesadded.bean.VideoMediaData
import com.bratalia.subtitlesadded.databinding.ActivityMainBinding
import com.bratalia.subtitlesadded.select.MediaData
import com.bratalia.subtitlesadded.viewmodel.MainViewModel
import com.tools.permissions.library.DOPermissions
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppBaseMVVMActivity<MainViewModel, ActivityMainBinding>(),
    DOPermissions.DOPermissionsCallbacks {

    /**
     * Set as the data-binding handler in initViews. Each method takes the clicked View so the
     * layout can bind it as a click listener.
     */
    inner class ToolbarActions {
        /**
         * Checks storage permission first, and asks for it if missing instead of opening the
         * picker. The user must tap again after granting. When permission is held, it opens a
         * multi-select, video-only picker. The picked MediaData paths are copied into a String
         * list and passed to AddSubtitleActivity under the "video_path" extra. Cancelling the
         * picker does nothing.
         */
        fun onAddClick(v: View) {
            if (!DOPermissions.getInstance().hasPermissions(
                    this@MainActivity,
                    *Permissions.PERMISSIONS
                )
            ) {
                requestStoragePermissions(v)
                return
            }
            UMPostUtils.onEvent(applicationContext, "fp_add_click")
            val config = PickerConfig().apply {
                setSingleMode(false)
                setVideoOnly(true)
                setMimeTypes(PickerDefaults.instance.videoMimeTypes())
                setCallback(object : PickCallback {
                    override fun onCancel() {}
                    override fun onPicked(paths: ArrayList<MediaData>) {
                        val intent =
                            Intent(applicationContext, AddSubtitleActivity::class.java)
                        val pathList = arrayListOf<String>()
                        paths.forEach {
                            pathList.add(it.path)
                        }
                        intent.putStringArrayListExtra("video_path", pathList)
                        startActivity(intent)
                    }
                })
            }
            PickerLauncher.INSTANCE.start(this@MainActivity, config)
        }

        fun onSettingsClick(v: View) {
            UMPostUtils.onEvent(applicationContext, "fp_settings_click")
            startActivity(Intent(applicationContext, SettingActivity::class.java))
        }

        /**
         * Request code 111 comes back through onRequestPermissionsResult, which forwards it to
         * DOPermissions. On a grant, the library calls onPermissionsGranted, which loads both
         * lists.
         */
        fun requestStoragePermissions(v: View) {
            DOPermissions.getInstance().requestPermissions(
                this@MainActivity,
                "需要授权必要权限",
                111,
                *Permissions.PERMISSIONS
            )
        }
    }

    /**
     * Both adapters are created in initViews. pageChangeListener dereferences them with !!, so
     * they must be set before any page change is delivered.
     */
    private var draftAdapter: ListVideoAdapter? = null
    private var worksAdapter: ListVideoAdapter? = null
    /**
     * Keeps the pager in step with the tabs. Tab position 0 is drafts and 1 is works, matching the
     * two pages of MyViewPagerAdapter.
     */
    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            mDatabind.viewPager.currentItem = tab.position
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}
        override fun onTabReselected(tab: TabLayout.Tab?) {}

    }

    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        // Moves the tab strip to the swiped page. It then sets the header count from the adapter
        // of that page: the draft adapter on page 0, the works adapter otherwise.
        override fun onPageSelected(position: Int) {
            mDatabind.tabLayout.setScrollPosition(position, 0f, true, true)
            mDatabind.selectedCount = if (position == 0) {
                draftAdapter!!.itemCount
            } else {
                worksAdapter!!.itemCount
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

    }
    /**
     * Logs a separate event for drafts and works, then opens an input dialog prefilled with the
     * current file name, which must be non-null. An empty name or an existing target shows a toast
     * and returns before dismissing, so the dialog stays open for another try.
     */
    private fun showRenameDialog(draft: Boolean, item: VideoMediaData) {
        if (draft) {
            UMPostUtils.onEvent(applicationContext, "draft_rename")
        } else {
            UMPostUtils.onEvent(applicationContext, "works_rename")
        }
        val defaultName = item.fileName!!
        DialogHelper.showInputDialog(
            this@MainActivity,
            defaultName,
            object : DialogHelper.InputListener {
                override fun onConfirm(value: String) {
                    if (value.isEmpty()) {
                        Toast.makeText(applicationContext, "文件名不能为空", Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (draft) {
                        // Draft renames are handled by the view model. The outcome arrives later
                        // through renameResult, which reloads drafts or shows the failure toast.
                        mViewModel.renameDraft(item, value)
                        DialogHelper.dismissDialog()
                    } else {
                        // The extension is the text after the last dot. For example, "clip.v2.mp4"
                        // gives parts ["clip", "v2", "mp4"], and the file is moved to the save
                        // directory as value + ".mp4".
                        val oldPath = item.path!!
                        val parts = oldPath.split(".")
                        val extension = parts[parts.size - 1]
                        val newPath = VideoFileManager.getSaveDir() + value + "." + extension
                        if (File(newPath).exists()) {
                            Toast.makeText(applicationContext, "文件名已存在", Toast.LENGTH_SHORT).show()
                            return
                        }
                        // The dialog is dismissed whether or not the rename succeeds. Only a
                        // successful rename reloads the works list.
                        if (VideoFileManager.renameFile(applicationContext, oldPath, newPath)) {
                            DialogHelper.dismissDialog()
                            appViewModel.loadWorks()
                        } else {
                            DialogHelper.dismissDialog()
                            Toast.makeText(applicationContext, "重命名失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onCancel() {
                    DialogHelper.dismissDialog()
                }
            })
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    /**
     * Order matters. Tabs and pager are set up first, then the adapters are attached to their
     * RecyclerViews, and only then are the LiveData observers registered, so replaceData always
     * has an adapter to fill.
     */
    override fun initViews() {
        mDatabind.setHandler(ToolbarActions())
        mDatabind.tabLayout.addTab(mDatabind.tabLayout.newTab().setText("草稿"))
        mDatabind.tabLayout.addTab(mDatabind.tabLayout.newTab().setText("作品"))
        mDatabind.tabLayout.addOnTabSelectedListener(tabSelectedListener)
        // These lists live on appViewModel, not mViewModel. Other screens calling loadWorks or
        // loadDrafts update this screen through the same observers.
        val worksList = appViewModel.worksList
        val draftList = appViewModel.draftList
        val adapter = MyViewPagerAdapter(2, false)
        mDatabind.viewPager.adapter = adapter
        mDatabind.viewPager.addOnPageChangeListener(pageChangeListener)

        mDatabind.mainList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mDatabind.sideList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        draftAdapter = ListVideoAdapter()
        worksAdapter = ListVideoAdapter()
        // mainList shows drafts and sideList shows works; the observers below feed each adapter
        // from the matching list.
        mDatabind.mainList.adapter = draftAdapter
        mDatabind.sideList.adapter = worksAdapter

        // Each list update always refreshes its adapter. It changes the header count only when its
        // own page is showing, so the header never shows the other page's total.
        worksList.observe(this, Observer<ArrayList<VideoMediaData>> { works ->
            if (mDatabind.viewPager.currentItem == 1) {
                mDatabind.selectedCount = works.size
            }
            worksAdapter?.replaceData(works)
        })

        draftList.observe(this,  Observer<ArrayList<VideoMediaData>> { drafts ->
            if (mDatabind.viewPager.currentItem == 0) {
                mDatabind.selectedCount = drafts.size
            }
            draftAdapter?.replaceData(drafts)
        })

        draftAdapter?.setMenuOnClickListener(object : ListVideoAdapter.OnMenuClickListener {
            override fun onMenuClick(data: VideoMediaData, v: View) {
                // Drafts get rename, copy and delete actions. Copy and delete go through
                // mViewModel, and their results come back through the observers further down.
                DialogHelper.showPopupMenu(
                    mDatabind.viewPager,
                    true,
                    object : DialogHelper.PopupMenuListener {
                        override fun onShare() {

                        }

                        override fun onRename() {
                            showRenameDialog(true, data)
                        }

                        override fun onCopy() {
                            UMPostUtils.onEvent(applicationContext, "draft_copy")
                            mViewModel.copyDraft(data)
                        }

                        override fun onDelete() {
                            UMPostUtils.onEvent(applicationContext, "draft_delete")
                            DialogHelper.showConfirmDialog(
                                this@MainActivity,
                                true,
                                getString(R.string.delete),
                                getString(R.string.draft_delete),
                                object : DialogHelper.ConfirmListener {
                                    override fun onCancel() {
                                    }

                                    override fun onConfirm() {
                                        mViewModel.deleteDraft(data)
                                    }
                                })
                        }
                    })
            }
        })
        worksAdapter?.setMenuOnClickListener(object : ListVideoAdapter.OnMenuClickListener {
            override fun onMenuClick(data: VideoMediaData, v: View) {
                // Works are handled as files. Share passes the path to ShareHelper, and delete
                // removes the file through VideoFileManager before reloading the works list.
                DialogHelper.showPopupMenu(
                    mDatabind.viewPager,
                    false,
                    object : DialogHelper.PopupMenuListener {
                        override fun onShare() {
                            UMPostUtils.onEvent(applicationContext, "works_share")
                            ShareHelper.share(this@MainActivity, data.path!!)
                        }

                        override fun onRename() {
                            showRenameDialog(false, data)
                        }

                        override fun onCopy() {}

                        override fun onDelete() {
                            UMPostUtils.onEvent(applicationContext, "works_delete")
                            DialogHelper.showConfirmDialog(
                                this@MainActivity,
                                true,
                                getString(R.string.delete),
                                getString(R.string.video_delete),
                                object : DialogHelper.ConfirmListener {
                                    override fun onCancel() {
                                    }

                                    override fun onConfirm() {
                                        // The file is removed before loadWorks runs, so the reload
                                        // no longer sees the deleted video.
                                        VideoFileManager.deleteFileAndScan(applicationContext, data.path!!)
                                        appViewModel.loadWorks()
                                    }
                                })
                        }
                    })
            }
        })

        mViewModel.renameResult.observe(this, Observer { success ->
            if (success) {
                appViewModel.loadDrafts()
            } else {
                Toast.makeText(applicationContext, "重命名失败", Toast.LENGTH_SHORT).show()
            }
        })
        mViewModel.copyResult.observe(this, Observer { success ->
            if (success) {
                appViewModel.loadDrafts()
            } else {
                Toast.makeText(applicationContext, "复制草稿失败", Toast.LENGTH_SHORT).show()
            }
        })
        // Drafts are reloaded after any delete result, whatever its value.
        mViewModel.deleteResult.observe(this, Observer { t ->
            appViewModel.loadDrafts()
        })

        // After 500 ms, lists are loaded only if every required permission is held. Otherwise the
        // empty container stays visible until onPermissionsGranted hides it.
        postDelayedTask(Runnable {
            if (DOPermissions.getInstance().hasPermissions(
                    this@MainActivity,
                    *Permissions.PERMISSIONS
                )) {
                appViewModel.loadWorks()
                appViewModel.loadDrafts()
                mDatabind.emptyContainer.visibility = View.GONE
            } else {
                mDatabind.emptyContainer.visibility = View.VISIBLE
            }
        }, 500)
        showPrivacyIfNeeded()
    }

    /**
     * Calls super.onDestroy first, then marks the shared appViewModel inactive.
     */
    override fun onDestroy() {
        super.onDestroy()
        appViewModel.setActive(false)
    }

    /**
     * Paired with onActivityResume in onResume, so the analytics library sees each visible period
     * of this screen.
     */
    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this@MainActivity)
    }

    // 权限回调：所需权限已具备时创建目录并刷新作品列表
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // The callback can report a partial grant, so all permissions are checked again before the
        // save directory is created and both lists are loaded.
        if (DOPermissions.getInstance().hasPermissions(
                this@MainActivity,
                *Permissions.PERMISSIONS
            )) {
            mDatabind.emptyContainer.visibility = View.GONE
            VideoFileManager.ensureDirectory(VideoFileManager.getSaveDir())
            appViewModel.loadWorks()
            appViewModel.loadDrafts()
        }
    }

    // 权限回调，此处无需处理
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the system result so the library can dispatch to the granted/denied callbacks above.
        DOPermissions.getInstance().onRequestPermissionsResult(
            this@MainActivity,
            requestCode,
            permissions,
            grantResults
        )
    }

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this@MainActivity)
    }

    /**未同意且到期时弹出反馈对话框*/
    private fun showPrivacyIfNeeded() {
        // Does nothing once the user has agreed. Otherwise the dialog is shown only when
        // SettingsStore says a prompt is due and the user has not postponed it today. Both the
        // stored time and today are yyyyMMdd numbers, so a later day compares larger, and zero
        // means never postponed.
        if (!SettingsStore.hasAgreedPrivacy(applicationContext)) {
            val score: Long = SettingsStore.getLastPromptTime(applicationContext).toLong()
            val date = Date(System.currentTimeMillis())
            val formatDate: String = dateFormat.format(date)
            if (SettingsStore.isPromptDue(applicationContext) && (score == 0L || formatDate.toLong() > score)) {
                PrivacyDialog(
                    this,
                    object : PrivacyDialog.PrivacyDialogCallback {
                        // Agreeing, or choosing feedback, records agreement. Either one stops all
                        // future prompts.
                        override fun onAgree() {
                            SettingsStore.setAgreed(applicationContext, true)
                        }

                        override fun onFeedback() {
                            val intent = Intent(applicationContext, WebFeedBackActivity::class.java)
                            startActivity(intent)
                            SettingsStore.setAgreed(applicationContext, true)
                        }

                        // Postponing stores today's day number. The score check then blocks
                        // another prompt until the date moves past that day.
                        override fun onLater() {
                            val date1 = Date(System.currentTimeMillis())
                            val formatDate1: String = dateFormat.format(date1)
                            SettingsStore.saveLastPromptTime(applicationContext, formatDate1.toLong())
                        }

                        // The checkbox writes agreement straight away, so unchecking it can undo
                        // an earlier agree.
                        override fun onToggle(isChecked: Boolean) {
                            SettingsStore.setAgreed(applicationContext, isChecked)
                        }

                    })
                    .show()
            } else {
                // Reached when no prompt is due, or one was already postponed today.
                SettingsStore.setPromptShown(applicationContext, true)
            }
        }
    }

    /**
     * Initialized when the activity is constructed and used only to turn the current time into an
     * eight-digit day number for the privacy checks. It uses the default locale and time zone.
     */
    private val dateFormat: DateFormat = SimpleDateFormat("yyyyMMdd")
}
