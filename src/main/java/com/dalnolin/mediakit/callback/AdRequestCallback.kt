package com.dalnolin.mediakit.callback

/**
 * The result of AdLoader.loadData: either the raw reply JSON or an error message.
 */
interface AdRequestCallback {
    fun onSuccess(responseJson: String)
    fun onFail(errMsg: String)
}
