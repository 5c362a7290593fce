/*
 * Pools input and output buffers for an ExoPlayer SubtitleDecoder and leaves parsing to
 * subclasses. A caller takes one input buffer with dequeueInputBuffer, fills it and hands it back
 * through queueInputBuffer, which stamps a sequence number and puts it in a priority queue ordered
 * by time. dequeueOutputBuffer drains queued buffers whose time is not past positionUs, calling
 * decode, isSubtitleAvailable and createSubtitle on each, and puts the first subtitle produced
 * into a free output buffer. Output buffers return to the pool when their release() is called.
 */
package com.dalnolin.mediakit.subtitle.decoder;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.OutputBuffer;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

public abstract class AbstractSubtitleDecoder implements SubtitleDecoder {

    /**
     * The buffer handed out by dequeueInputBuffer and not yet queued; at most one exists at a
     * time.
     */
    @Nullable
    public InputBuffer currentInputBuffer;
    /**
     * Grows by one for every queued buffer so that equal timestamps keep arrival order; flush
     * resets it to 0.
     */
    public long nextSequenceNumber;
    public long positionUs;
    /**
     * Holds two buffers; while both are held by callers, dequeueOutputBuffer returns null.
     */
    public final ArrayDeque<SubtitleOutputBuffer> availableOutputBuffers;
    public final ArrayDeque<InputBuffer> availableInputBuffers = new ArrayDeque<>();
    public final PriorityQueue<InputBuffer> queuedInputBuffers = new PriorityQueue<>();


    public static final class ReusableOutputBuffer extends SubtitleOutputBuffer {

        /**
         * Pool owner that takes the buffer back; in this class it is releaseOutputBuffer.
         */
        public OutputBuffer.Owner<ReusableOutputBuffer> releaseCallback;

        public ReusableOutputBuffer(OutputBuffer.Owner<ReusableOutputBuffer> releaseCallback) {
            this.releaseCallback = releaseCallback;
        }

        @Override
        public final void release() {
            releaseCallback.releaseOutputBuffer(this);
        }
    }

    public void releaseOutputBuffer(SubtitleOutputBuffer outputBuffer) {
        // Clearing before pooling stops a reused buffer from carrying an old subtitle or flags.
        outputBuffer.clear();
        this.availableOutputBuffers.add(outputBuffer);
    }

    public static final class InputBuffer extends SubtitleInputBuffer implements Comparable<InputBuffer> {
        public long sequenceNumber;

        // End-of-stream buffers sort last; the rest by timestamp, then by queue order.
        @Override
        public int compareTo(InputBuffer other) {
            boolean isEndOfStream = isEndOfStream();
            boolean otherIsEndOfStream = other.isEndOfStream();
            if (isEndOfStream != otherIsEndOfStream) {
                return isEndOfStream() ? 1 : -1;
            }
            // Example: two buffers at 1000 µs with sequence numbers 3 and 5 give diff -2, so the
            // one queued first sorts first; only the sign of diff is used.
            long diff = this.timeUs - other.timeUs;
            if (diff == 0) {
                diff = this.sequenceNumber - other.sequenceNumber;
                if (diff == 0) {
                    return 0;
                }
            }
            return diff > 0 ? 1 : -1;
        }
    }

    public AbstractSubtitleDecoder() {
        // Ten input buffers bound how many samples can wait; once all are out, dequeueInputBuffer
        // returns null.
        for (int i = 0; i < 10; i++) {
            this.availableInputBuffers.add(new InputBuffer());
        }
        this.availableOutputBuffers = new ArrayDeque<>();
        for (int i = 0; i < 2; i++) {
            this.availableOutputBuffers.add(new ReusableOutputBuffer(this::releaseOutputBuffer));
        }
    }

    @Override
    public void setPositionUs(long positionUs) {
        this.positionUs = positionUs;
    }

    public abstract void decode(SubtitleInputBuffer inputBuffer);

    public abstract boolean isSubtitleAvailable();

    public abstract Subtitle createSubtitle();

    @Override
    public void flush() {
        this.nextSequenceNumber = 0L;
        this.positionUs = 0L;
        // Returns every waiting buffer to the pool; output buffers already handed out are
        // untouched and come back only through their release().
        while (!this.queuedInputBuffers.isEmpty()) {
            InputBuffer inputBuffer = this.queuedInputBuffers.poll();
            Util.castNonNull(inputBuffer);
            releaseInputBuffer(inputBuffer);
        }
        InputBuffer current = this.currentInputBuffer;
        if (current != null) {
            releaseInputBuffer(current);
            this.currentInputBuffer = null;
        }
    }

    @Nullable
    public final SubtitleOutputBuffer takeOutputBuffer() {
        // Hands out a free output buffer without decoding, or null when both are in use.
        return this.availableOutputBuffers.pollFirst();
    }

    public final long getPositionUs() {
        return this.positionUs;
    }

    @Override
    public void release() {
    }

    @Override
    @Nullable
    public SubtitleInputBuffer dequeueInputBuffer() {
        // Only one input buffer may be out at a time; queueInputBuffer clears it before the next
        // dequeue.
        Assertions.checkState(this.currentInputBuffer == null);
        if (this.availableInputBuffers.isEmpty()) {
            return null;
        }
        InputBuffer inputBuffer = this.availableInputBuffers.pollFirst();
        this.currentInputBuffer = inputBuffer;
        return inputBuffer;
    }

    @Override
    public void queueInputBuffer(SubtitleInputBuffer inputBuffer) {
        // Only the buffer last returned by dequeueInputBuffer is accepted; any other throws
        // IllegalArgumentException.
        Assertions.checkArgument(inputBuffer == this.currentInputBuffer);
        InputBuffer buffer = (InputBuffer) inputBuffer;
        // Decode-only samples go straight back to the pool and take no sequence number.
        if (buffer.isDecodeOnly()) {
            releaseInputBuffer(buffer);
        } else {
            long sequenceNumber = this.nextSequenceNumber;
            this.nextSequenceNumber = 1 + sequenceNumber;
            buffer.sequenceNumber = sequenceNumber;
            this.queuedInputBuffers.add(buffer);
        }
        this.currentInputBuffer = null;
    }

    @Override
    @Nullable
    public SubtitleOutputBuffer dequeueOutputBuffer() {
        // Checked first because every path that emits takes a free output buffer, and the
        // castNonNull calls below rely on it.
        if (this.availableOutputBuffers.isEmpty()) {
            return null;
        }
        while (!this.queuedInputBuffers.isEmpty()) {
            InputBuffer nextInputBuffer = this.queuedInputBuffers.peek();
            Util.castNonNull(nextInputBuffer);
            // The head is the earliest queued buffer, so once it lies ahead of positionUs nothing
            // else is due yet.
            if (nextInputBuffer.timeUs > this.positionUs) {
                break;
            }
            InputBuffer inputBuffer = this.queuedInputBuffers.poll();
            Util.castNonNull(inputBuffer);
            // End of stream sorts last, so it is reached only after every earlier buffer; its
            // output carries the end-of-stream flag and no subtitle.
            if (inputBuffer.isEndOfStream()) {
                SubtitleOutputBuffer outputBuffer = this.availableOutputBuffers.pollFirst();
                Util.castNonNull(outputBuffer);
                outputBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
                releaseInputBuffer(inputBuffer);
                return outputBuffer;
            }
            decode(inputBuffer);
            if (isSubtitleAvailable()) {
                Subtitle subtitle = createSubtitle();
                SubtitleOutputBuffer outputBuffer = this.availableOutputBuffers.pollFirst();
                Util.castNonNull(outputBuffer);
                // Long.MAX_VALUE as subsample offset makes SubtitleOutputBuffer use timeUs itself
                // as the offset.
                outputBuffer.setContent(inputBuffer.timeUs, subtitle, Long.MAX_VALUE);
                releaseInputBuffer(inputBuffer);
                return outputBuffer;
            }
            // This sample produced no subtitle, so it is recycled and the loop tries the next due
            // buffer.
            releaseInputBuffer(inputBuffer);
        }
        // Null when no due buffer produced a subtitle or end of stream.
        return null;
    }

    public final void releaseInputBuffer(InputBuffer inputBuffer) {
        inputBuffer.clear();
        this.availableInputBuffers.add(inputBuffer);
    }

}
