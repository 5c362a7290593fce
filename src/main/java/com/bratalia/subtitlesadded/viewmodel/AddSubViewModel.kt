/*
 * Holds the state of a subtitle editing screen: the videos being edited, the playback time text,
 * and subtitle bubbles that are stored in the database as a JSON list of SubConfigure. videoList
 * is the one mutable list, and videoListData publishes that same instance, so observers see
 * changes made through addVideo and updateTextItems. updateTextItems rebuilds a video's filter
 * config, and buildMediaItems then attaches it to that video's GlMediaItem. Loading and saving
 * subtitles run on Dispatchers.Default, and only loading posts its result back on the main thread.
 */
package com.bratalia.subtitlesadded.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnolin.mediakit.render.gl.GlMediaItem
import com.dalnolin.mediakit.render.models.TextItem
import com.dalnolin.mediakit.bubble.BubbleViewParams
import com.dalnolin.mediakit.util.DurationFormatter
import com.dalnolin.mediakit.util.VideoEditHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bratalia.base.BaseViewModel
import com.bratalia.subtitlesadded.bean.EditVideoInfo
import com.bratalia.subtitlesadded.bean.sub.SubConfigure
import com.bratalia.subtitlesadded.model.DBRepository
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class AddSubViewModel : BaseViewModel() {
    val loading = MutableLiveData<Boolean>()
    val currentTime = MutableLiveData<String>() // 当前时间
    val totalDuration = MutableLiveData<String>() // 全部时间
    val videoList = arrayListOf<EditVideoInfo>()
    val videoListData = MutableLiveData<ArrayList<EditVideoInfo>?>()
    /**
     * Raw duration as passed to setTotalDuration; totalDuration holds the formatted text of the
     * same value.
     */
    val durationData = MutableLiveData<Long>() // 全部时间
    val subtitleListData = MutableLiveData<ArrayList<BubbleViewParams>>()

    private val gson = Gson()

    fun addVideo(info: EditVideoInfo) {
        videoList.add(info)
        videoListData.value = videoList
    }

    /**
     * Nothing is posted when no record matches or its json is empty, so subtitleListData keeps its
     * previous value. Each stored SubConfigure becomes one new BubbleViewParams, so a JSON list of
     * three configures yields three bubbles.
     */
    fun loadSubtitles(uuid: UUID) {
        viewModelScope.launch(Dispatchers.Default){
            val sub = DBRepository.subtitleDao.getSub(uuid)
            sub?.let {
                if (sub.json.isNotEmpty()){
                    val configures: List<SubConfigure> = gson.fromJson(sub.json, object : TypeToken<List<SubConfigure>>() {}.type)
                    val paramsList = arrayListOf<BubbleViewParams>()
                    for (item in configures){
                        val subItem = BubbleViewParams()
                        subItem.configure = item
                        paramsList.add(subItem)
                    }
                    // LiveData.value may only be set on the main thread, hence the switch from
                    // Default.
                    withContext(Dispatchers.Main){
                        subtitleListData.value = paramsList
                    }
                }
            }
        }
    }

    /**
     * Builds one item per video in list order, with id and uri taken from the info; a filter
     * config is attached only once updateTextItems has built one.
     */
    fun buildMediaItems(): List<GlMediaItem> {
        val itemList = ArrayList<GlMediaItem>()
        for (info in videoList) {
            val videoUri = Uri.parse(info.path)
            val builder = GlMediaItem.Builder()
                .setMediaId(info.id)
                .setMediaUri(videoUri)
            Log.e("TextItemConfig", "videoUri=${videoUri}")
            if (info.mediaGlFilterConfig != null) {
                builder.setConfig(info.mediaGlFilterConfig!!)
            }
            val item = builder.build()
            itemList += item
        }
        return itemList
    }

    fun saveSubtitles(uuid: UUID?, videoPath: String, editSubList: ArrayList<BubbleViewParams>) {
        val configureList = arrayListOf<SubConfigure?>()
        for (item in editSubList) {
            configureList += item.configure
        }
        // An empty subtitle list is stored as an empty string, which loadSubtitles skips instead
        // of parsing.
        val json = if (configureList.size > 0) {
            gson.toJson(configureList)
        } else {
            ""
        }
        viewModelScope.launch(Dispatchers.Default) {
            // A null uuid or an unknown one creates a new record, named after the save time in
            // year_month_day_hour_minute_second form.
            val subtitle = uuid?.let { DBRepository.subtitleDao.getSub(uuid) }
            val saveDate = Date(System.currentTimeMillis())
            if (subtitle != null) {
                subtitle.json = json
                subtitle.date = saveDate
                DBRepository.subtitleDao.updateSub(subtitle)
            } else {
                val subTitleName = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(saveDate)
                val subtitle = VideoSubtitle(subTitleName, videoPath, json, saveDate)
                DBRepository.subtitleDao.addSub(subtitle)
            }
        }
    }

    /**
     * Returns false without changes when videoIndex is at or past the end of videoList.
     */
    fun updateTextItems(videoIndex: Int, list: ArrayList<TextItem>): Boolean {
        if (videoList.isNotEmpty() && videoIndex < videoList.size) {
            for (item in list) {
                Log.e("TextItemConfig", item.toString())
            }
            videoList[videoIndex].infoConfig.textItemList = list
            // Must follow the textItemList assignment, because the filter config is built from
            // infoConfig and would otherwise miss the new text.
            videoList[videoIndex].mediaGlFilterConfig =
                VideoEditHelper.buildFilterConfig(videoList[videoIndex].infoConfig)
            VideoEditHelper.updateMediaItem(videoList[videoIndex])
            return true
        }
        return false
    }

    fun setCurrentTime(time: Long) {
        currentTime.value = DurationFormatter.format(time)
    }

    fun setTotalDuration(time: Long) {
        durationData.value = time
        // The slash prefix matches the "/00:00" default set in init.
        totalDuration.value = "/${DurationFormatter.format(time)}"
    }

    init {
        loading.value = false
        currentTime.value = "00:00"
        totalDuration.value = "/00:00"
        videoListData.value = videoList
        durationData.value = 0
    }
}
