/*
 * Drives AbstractSubtitleDecoder through a subclass whose decode records the input time and whose
 * createSubtitle wraps one cue reading "at <time>", so each output shows which input made it.
 * queue() takes an input buffer from the decoder, stamps its time and flags, and hands it back.
 * The tests check that outputs appear in time order only once setPositionUs reaches them, that
 * end-of-stream comes last, that a held output blocks later ones, and that input buffers run out.
 */
package com.dalnolin.mediakit.subtitle

import com.dalnolin.mediakit.subtitle.decoder.AbstractSubtitleDecoder
import com.dalnolin.mediakit.subtitle.decoder.CueSubtitle
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.Subtitle
import com.google.android.exoplayer2.text.SubtitleInputBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CueDecoderTest {

    private val decoder = object : AbstractSubtitleDecoder() {
        // time is shared state: createSubtitle reads what the preceding decode call stored for the
        // same buffer.
        var time = 0L
        override fun getName() = "test"
        override fun decode(inputBuffer: SubtitleInputBuffer) {
            time = inputBuffer.timeUs
        }
        override fun isSubtitleAvailable() = true
        override fun createSubtitle(): Subtitle = CueSubtitle(listOf(Cue.Builder().setText("at $time").build()))
    }

    private fun queue(timeUs: Long, flags: Int = 0) {
        val buffer = decoder.dequeueInputBuffer()!!
        buffer.timeUs = timeUs
        buffer.setFlags(flags)
        decoder.queueInputBuffer(buffer)
    }

    @Test
    fun cuesComeOutOnceThePositionReachesThem() {
        queue(2_000)
        // The buffers are queued out of order, and the 1000 µs one is expected to come out first.
        queue(1_000)
        decoder.setPositionUs(1_500)
        val out = decoder.dequeueOutputBuffer()!!
        assertEquals(1_000, out.timeUs)
        assertEquals("at 1000", out.getCues(1_500).single().text.toString())
        // Asked for a time before its own start, the output gives no cues.
        assertTrue(out.getCues(500).isEmpty())
        // The 2000 µs cue is held back because the position (1500) has not reached it.
        assertNull(decoder.dequeueOutputBuffer())
        out.release()
        decoder.setPositionUs(2_000)
        assertEquals("at 2000", decoder.dequeueOutputBuffer()!!.getCues(2_000).single().text.toString())
    }

    @Test
    fun endOfStreamComesLastAndHeldOutputsBlock() {
        // End-of-stream is queued before the time-0 cue but is expected to come out after it.
        queue(0, C.BUFFER_FLAG_END_OF_STREAM)
        queue(0)
        val cue = decoder.dequeueOutputBuffer()!!
        assertFalse(cue.isEndOfStream)
        assertTrue(decoder.dequeueOutputBuffer()!!.isEndOfStream)
        queue(0)
        // While the first output is still unreleased, the next one is not handed out; releasing it
        // at the following step lets it through.
        assertNull(decoder.dequeueOutputBuffer())
        cue.release()
        assertNotNull(decoder.dequeueOutputBuffer())
        decoder.dequeueInputBuffer()
        // Input buffers are a fixed pool: one more can be taken, and the next request throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { decoder.dequeueInputBuffer() }
    }
}
