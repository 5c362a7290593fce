package com.bratalia.subtitlesadded.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnolin.mediakit.util.VideoFileManager
import com.bratalia.base.BaseViewModel
import com.bratalia.subtitlesadded.bean.VideoMediaData
import com.bratalia.subtitlesadded.model.DBRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat

/**
 * Loads saved subtitle drafts and scans the device for videos, exposing both as LiveData.
 */
class AppViewModel : BaseViewModel(){
    val loading = MutableLiveData<Boolean>()
    val draftList = MutableLiveData<ArrayList<VideoMediaData>>()
    val worksList = MutableLiveData<ArrayList<VideoMediaData>>()
    private var active = true
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")

    fun loadDrafts(){
        viewModelScope.launch(Dispatchers.IO){
            val subList = DBRepository.subtitleDao.getAllSub()
            val videoList = arrayListOf<VideoMediaData>()
            // With no stored subtitles an empty list is still posted, so observers are cleared
            // rather than left stale.
            if (subList != null && subList.isNotEmpty()){
                for (subtitle in subList){
                    val videoMediaData = VideoFileManager.createVideoData(subtitle.path)
                    videoMediaData.draftUuid = subtitle.uuid
                    videoMediaData.fileName = subtitle.name
                    // The shown date is the draft's last save time, not the video file's own time.
                    videoMediaData.fileCreateTime = dateFormat.format(subtitle.date)
                    videoList += videoMediaData
                }
            }
            // Results are posted from the main thread because LiveData.value requires it.
            withContext(Dispatchers.Main){
                draftList.value = videoList
            }
        }
    }


    fun loadWorks(){
        // This is set before the coroutine starts, so loadWorks must be called from the main
        // thread.
        loading.value = true
        viewModelScope.launch(Dispatchers.IO){
            val videoList = VideoFileManager.listVideoFiles()
            withContext(Dispatchers.Main){
                worksList.value = videoList
                loading.value = false
            }
        }
    }

    fun setLoading(status: Boolean){

    }

    /**
     * Reloads both lists after a draft was saved or a work exported.
     */
    fun notifyDataChanged(){
        loadWorks()
        loadDrafts()
    }

    /**
     * Records whether the main screen is alive; the lists it shows are kept.
     */
    fun setActive(active: Boolean){
        this.active = active
    }

    /**
     * Ends a pending loading state; the lists stay as they are.
     */
    fun release(){
        loading.value = false
    }
}
