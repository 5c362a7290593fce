/*
 * Runs copy, delete and rename operations on saved subtitle drafts through the subtitle DAO, on
 * the IO dispatcher inside viewModelScope. Each method finds the draft by the media item's
 * draftUuid and reports its outcome through its own LiveData flag, which observers read once the
 * flag is posted.
 */
package com.bratalia.subtitlesadded.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.bratalia.base.BaseViewModel
import com.bratalia.subtitlesadded.bean.VideoMediaData
import com.bratalia.subtitlesadded.model.DBRepository
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel : BaseViewModel(){

    /**
     * Each flag is set with postValue because the work runs on an IO thread, and setValue off the
     * main thread throws.
     */
    val renameResult = MutableLiveData<Boolean>()
    val copyResult = MutableLiveData<Boolean>()
    val deleteResult = MutableLiveData<Boolean>()

    fun copyDraft(data: VideoMediaData){
        viewModelScope.launch (Dispatchers.IO){
            // The result is false both when the item has no draftUuid and when no stored draft
            // matches it.
            if (data.draftUuid != null){
                val draft = DBRepository.subtitleDao.getSub(data.draftUuid!!)
                if (draft != null){
                    // The copy keeps the source's path and json, appends the suffix to its name
                    // and takes the current time as its date.
                    DBRepository.subtitleDao.addSub(
                        VideoSubtitle(
                        name = "${draft.name}副本",
                        path = draft.path,
                        json = draft.json,
                        date = Date(System.currentTimeMillis()))
                    )
                    copyResult.postValue(true)
                }else{
                    copyResult.postValue(false)
                }
            }else{
                copyResult.postValue(false)
            }
        }
    }

    fun deleteDraft(data: VideoMediaData){
        viewModelScope.launch (Dispatchers.IO){
            DBRepository.subtitleDao.delSub(data.draftUuid!!)
            // This is posted as true once delSub returns, with no check that a row was actually
            // removed.
            deleteResult.postValue(true)
        }
    }

    fun renameDraft(data: VideoMediaData,newName: String){
        viewModelScope.launch (Dispatchers.IO){
            if (data.draftUuid != null){
                val draft = DBRepository.subtitleDao.getSub(data.draftUuid!!)
                if (draft != null){
                    // The loaded entity is changed in place and written back, so all its other
                    // fields stay as they are.
                    draft.name = newName
                    DBRepository.subtitleDao.updateSub(draft)
                    renameResult.postValue(true)
                }else{
                    renameResult.postValue(false)
                }
            }else{
                renameResult.postValue(false)
            }
        }
    }

}
