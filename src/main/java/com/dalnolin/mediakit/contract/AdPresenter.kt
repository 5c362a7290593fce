package com.dalnolin.mediakit.contract

abstract class AdPresenter {
    /**
     * Binds the view that the presenter drives; detach drops it again.
     */
    abstract fun attachView(viewBase: AdView)
    abstract fun detach()
    abstract fun onRetry()
    abstract fun requestAds()
}
