package com.bratalia.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.Timer
import java.util.TimerTask

/**
 * 事件类 livedata
 * 解决 live 倒灌的问题
 */
class EventLiveData<T> : MutableLiveData<T>() {
    private var allowNullValue = false
    private var dispatchable = true
    private var delayMillis = 1500
    private val timer = Timer()
    private var clearTask: TimerTask? = null
    private var clearPending = false
    private var dispatched = false
    private var postOnClear = true
    private val wrappers = HashMap<Observer<in T>, Observer<in T>>()

    /**
     * postValue is used because this runs on the Timer thread; the null it posts is swallowed by
     * onObserved/onObservedForever, which only reset the flags.
     */
    private fun clear() {
        if (postOnClear) {
            clearPending = true
            super.postValue(null)
        } else {
            dispatchable = true
            dispatched = false
        }
    }

    /**
     * Each observer is wrapped; the wrapper is kept by its observer so removeObserver with the
     * original instance removes the wrapper.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { onObserved(this, observer, it) }.also { wrappers[observer] = it })
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(Observer<T> { onObservedForever(this, observer, it) }.also { wrappers[observer] = it })
    }

    // LiveData removes a destroyed owner's observer by its wrapper, which drops the entry too.
    override fun removeObserver(observer: Observer<in T>) {
        val wrapper: Observer<in T> = wrappers.remove(observer) ?: observer
        super.removeObserver(wrapper)
        wrappers.values.remove(observer)
    }

    override fun setValue(value: T?) {
        // Null is rejected unless nulls are allowed or it is the clearing null posted by clear();
        // that null still reaches the wrapped observers so they can reset state.
        if (!allowNullValue && value == null && !clearPending) {
            return
        }
        // A value set while the clearing null is still pending replaces that clear, so it is
        // delivered and the late null is rejected.
        val clearing = value == null && clearPending
        if (value != null) clearPending = false
        // A new value marks the event as not yet dispatched, so the first observer callback
        // delivers it and later re-deliveries (such as on re-observe) are filtered.
        dispatchable = false
        dispatched = false
        super.setValue(value)
        // The clearing null starts no new countdown, so the timer does not run on forever.
        if (clearing) return
        // Each set restarts the countdown: only the latest value is cleared delayMillis (1500 ms)
        // after it was set.
        if (null != clearTask) {
            clearTask?.cancel()
            timer.purge()
        }
        val newClearTask: TimerTask = object : TimerTask() {
            override fun run() {
                runClear(this@EventLiveData)
            }
        }
        clearTask = newClearTask
        timer.schedule(newClearTask, delayMillis.toLong())
    }

    fun onObservedForever(liveData: EventLiveData<T>?, observer: Observer<in T>, t: T) {
        // The clearing null is consumed here and never forwarded to the observer.
        if (liveData!!.clearPending) {
            liveData.dispatchable = true
            liveData.dispatched = false
            liveData.clearPending = false
        } else if (!liveData.dispatchable) {
            liveData.dispatchable = true
            liveData.dispatched = true
            observer.onChanged(t)
        } else if (liveData.dispatched) {
            observer.onChanged(t)
        }
    }

    fun onObserved(liveData: EventLiveData<T>?, observer: Observer<in T>, t: T) {
        if (liveData!!.clearPending) {
            liveData.dispatchable = true
            liveData.dispatched = false
            liveData.clearPending = false
        } else if (!liveData.dispatchable) {
            liveData.dispatchable = true
            liveData.dispatched = true
            observer.onChanged(t)
        } else if (liveData.dispatched) {
            observer.onChanged(t)
        }
    }

    fun runClear(liveData: EventLiveData<*>?) {
        liveData?.clear()
    }

}
