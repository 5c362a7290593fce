package com.bratalia.subtitlesadded.viewmodel

import androidx.lifecycle.MutableLiveData
import com.bratalia.base.BaseViewModel

/**
 * Holds path, uri (the size text) and name for sharing, each an observable LiveData value.
 */
class ShareViewModel : BaseViewModel() {

    val path = MutableLiveData<String>()

    val uri = MutableLiveData<String>()

    val name = MutableLiveData<String>()

}
