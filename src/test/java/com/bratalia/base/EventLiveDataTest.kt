/*
 * Checks EventLiveData under Robolectric. Both tests register one shared observer that appends
 * every delivered value to got, then compare got with the expected order of deliveries.
 */
package com.bratalia.base

import android.os.Looper
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EventLiveDataTest {
    private val got = ArrayList<String?>()
    private val observer = Observer<String> { got += it }

    @Test
    fun aValueSetWhileTheClearIsPendingIsDelivered() {
        val live = EventLiveData<String>()
        live.observeForever(observer)
        live.value = "a"
        Thread.sleep(1700) // the clear has run on the timer and posted its null to the main looper
        live.value = "b"
        // Draining the main looper runs the queued null from the clear, yet got must hold no null
        // and the value must still be "b".
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a", "b"), got)
        assertEquals("b", live.value)
    }

    @Test
    fun removeObserverStopsAnObserveForever() {
        val live = EventLiveData<String>()
        live.observeForever(observer)
        live.value = "a"
        // Removing before the second set means "b" reaches no observer.
        live.removeObserver(observer)
        live.value = "b"
        assertEquals(listOf("a"), got)
        assertFalse(live.hasObservers())
    }
}
