/*
 * Mixes several ClipSources on one timeline. Each source gets a ClipDecoder, or a TextDecoder for
 * a non-primary TextTrack, running on a cached thread pool, and one render thread delivers frames
 * in timeline order through DecodeCallback. decoderStates holds, per source, a pair of (texture,
 * timeline time) and a state; texture -1 means the latest frame has already been mixed. A decoder
 * thread records its frame in onFrame, then waits on the source's monitor until the render thread
 * mixes that frame and notifies it. Call order: setSources or addSources starts the render thread,
 * which waits while state is IDLE. play() then starts the primary decoder. Non-primary decoders
 * are started and stopped by the timeline once the primary has delivered a frame.
 */
package com.dalnolin.mediakit.decode;

import android.content.Context;
import android.opengl.EGL14;
import android.util.Pair;
import android.util.Size;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.render.EglCore;
import com.dalnolin.mediakit.text.TextDecoder;
import com.dalnolin.mediakit.text.TextTrack;
import com.dalnolin.mediakit.util2.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class MergeManager implements ClipDecoder.FrameListener {
    public final Size outputSize;
    /**
     * Guards the timeline state and lastTimeUs. The render thread also waits on it while idle or
     * paused.
     */
    public Object lock = new Object();
    public Context context;
    /**
     * Filled only when renderLoop creates its own EglCore.
     */
    public EGLContext sharedContext;
    public List<ClipSource> sources = new ArrayList<>();
    /**
     * Source to current decoder. A loop restart replaces the entry, which is why onFrame compares
     * decoder identity.
     */
    public Map<ClipSource, ClipDecoder> decoders = new ConcurrentHashMap<>();
    public Map<ClipSource, Pair<Pair<Integer, Long>, Integer>> decoderStates = new ConcurrentHashMap<>();//texture, timeStamp-state
    /**
     * For a video source this is the trim start and the trim end (or the media length); for a text
     * track it is 0 and the end position (or the text duration).
     */
    public Map<ClipSource, Pair<Long, Long>> timings = new ConcurrentHashMap<>();//startTime, endTime
    public Map<ClipSource, Integer> renderedIndices = new ConcurrentHashMap<>();//texture announced to the callback per source
    /**
     * True while no render thread runs. findNextFrame or release() sets it, and the render loop
     * then exits.
     */
    public AtomicBoolean idle = new AtomicBoolean(true);

    public DecodeCallback decodeCallback;
    /**
     * Timeline time of the last mixed frame or seek target; -1 before any.
     */
    public long lastTimeUs = -1L;
    public ExecutorService executor;
    /**
     * Reset by play() and set by the first primary frame. Non-primary sources are not started or
     * stopped before it is set.
     */
    public boolean seekSynced = false;
    /**
     * Passed to every decoder's prepare() so the decoder textures share this context; renderLoop
     * fills it when it is null.
     */
    public android.opengl.EGLContext glContext;
    public int state;

    /**
     * Runs a decoder's whole life on an executor thread. runLoop returns once output ends or the
     * decoder is cancelled.
     */
    private void runDecoder(ClipDecoder decoder) {
        try {
            decoder.open();
            decoder.prepare(glContext, outputSize);
            decoder.setListener(this);
            decoder.runLoop();
            decoder.release();
        } catch (RuntimeException | IOException e) {
            // A decoder that cannot open, prepare or run gives no frame: it is released and its
            // source finished, so the mix does not wait for it.
            decoder.release();
            // stopDecoder is called under the lock because it changes decoderStates and calls the
            // callback.
            synchronized (lock) {
                stopDecoder(decoder.source);
            }
        }
    }

    private void renderLoop(boolean useSv) {
        EglCore core = null;
        // Builds and makes current its own EGL context when asked to, or when none was given, so
        // decoders created afterwards share it.
        if (useSv || glContext == null) {
            core = new EglCore(EGL10.EGL_NO_CONTEXT, outputSize.getWidth(), outputSize.getHeight());
            core.makeCurrent();
            sharedContext = core.getContext();
            glContext = EGL14.eglGetCurrentContext();
        }
        while (!idle.get()) {
            synchronized (lock) {
                // Waits while not yet played or while paused; play(), resume() and release() wake
                // it through lock.notifyAll().
                if (state == DecodeCallback.STATE_IDLE || state == DecodeCallback.STATE_PAUSED) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                for (ClipSource source : decoders.keySet()) {
                    // Non-primary sources are started and stopped by the timeline clock only after
                    // the primary source has synced positions.
                    if (!source.isPrimary() && decoderStates.containsKey(source) && seekSynced) {
                        long endBound = Long.MIN_VALUE;
                        // Example: with no end position, a timing end of 8000000 and a total of
                        // 10000000, endBound is 8000000. A source that starts at 2000000 begins
                        // decoding once lastTimeUs reaches 2000000.
                        if (source.getEndPositionUs() < 0L) endBound = timings.get(source).second;
                        else endBound = source.getEndPositionUs();
                        endBound = Math.min(getTotalDurationUs(), endBound);
                        // A loop source stays alive for the whole primary duration regardless of
                        // its end position.
                        if (source.isLoop()) endBound = getTotalDurationUs();
                        // Math.max maps the initial -1 to 0, so a source positioned at 0 can start
                        // before any frame is mixed.
                        if (Math.max(lastTimeUs, 0L) >= endBound && decoderStates.get(source).second == DecodeCallback.STATE_DECODING) {
                            stopDecoder(source);
                        } else if (Math.max(lastTimeUs, 0L) >= source.getStartPositionUs() && Math.max(lastTimeUs, 0L) < endBound && decoderStates.get(source).second == DecodeCallback.STATE_IDLE) {
                            startDecode(source);
                        }
                    }
                }
                Pair<Long, List<ClipSource>> next = findNextFrame();
                // findNextFrame gives -1 while some decoding source has no frame yet, so nothing
                // is mixed and the loop tries again.
                if (next.first > lastTimeUs) {
                    for (ClipSource source : next.second) {
                        Pair<Pair<Integer, Long>, Integer> decoderState = decoderStates.get(source);
                        if (decoderState != null) {
                            if (decodeCallback != null)
                                while (decodeCallback != null && decodeCallback.onFrameMixed(decoderState.first.first, decoderState.first.second) != DecodeCallback.STATE_STOP) {
                                }
                            // Setting the texture to -1 marks the frame as mixed but keeps its
                            // time, so findNextFrame waits for this source's next frame.
                            updateState(source, -1, decoderState.first.second);
                            synchronized (source) {
                                // Wakes the decoder thread blocked in onFrame so it can decode
                                // further.
                                source.notifyAll();
                            }
                        }
                    }
                    lastTimeUs = next.first;
                }
            }

        }
        // Runs after the loop ends: the thread's own EGL core is released and onStart is reported.
        if (core != null) core.release();
        if (decodeCallback != null) decodeCallback.onStart();
    }

    /**
     * Performs the same steps as runDecoder. startDecode uses this one, while loop restarts in
     * onEnd use runDecoder.
     */
    private void runDecoderAsync(ClipDecoder decoder) {
        try {
            decoder.open();
            decoder.prepare(glContext, outputSize);
            decoder.setListener(this);
            decoder.runLoop();
            decoder.release();
        } catch (RuntimeException | IOException e) {
            // A decoder that cannot open, prepare or run gives no frame: it is released and its
            // source finished, so the mix does not wait for it.
            decoder.release();
            synchronized (lock) {
                stopDecoder(decoder.source);
            }
        }
    }

    @Override
    public void onFrame(ClipSource source, ClipDecoder decoder, int texture, long presentationTimeUs) {
        synchronized (lock) {
            // The first primary frame seeds every text track's position to just after it, once per
            // play().
            if (source.isPrimary() && !seekSynced) {
                for (ClipSource s : decoders.keySet()) {
                    if (!s.isPrimary() && s instanceof TextTrack) {
                        ((TextDecoder) decoders.get(s)).seekTo(presentationTimeUs + 1);
                    }
                }
                seekSynced = true;
            }
            Pair<Pair<Integer, Long>, Integer> state = decoderStates.get(source);
            // Frames from a replaced decoder, or from a source that is not decoding, are dropped
            // without changing state.
            if (decoders.get(source) == decoder && state != null && state.second == DecodeCallback.STATE_DECODING) {
                if (decodeCallback != null && !renderedIndices.containsKey(source)) {
                    // A source's texture is announced once, with the source's index in sources,
                    // before its first frame is recorded.
                    while (decodeCallback != null && decodeCallback.onTextureAdded(texture, sources.indexOf(source)) != DecodeCallback.STATE_STOP) {
                    }
                    renderedIndices.put(source, texture);
                }
                // Decoder time is mapped to timeline time, e.g. pts 3000000 with start time 1000000 and
                // start position 500000 gives 2500000, and kept above lastTimeUs.
                updateState(source, texture, Math.max(presentationTimeUs - source.getStartTimeUs() + source.getStartPositionUs(), lastTimeUs + 1));
            }
        }
        // Blocks the decoder thread until the render thread mixes this frame, a seek, or release;
        // a frame already mixed (texture -1) or a cancel before this point is not waited for.
        synchronized (source) {
            try {
                Pair<Pair<Integer, Long>, Integer> state = decoderStates.get(source);
                if (!decoder.stopped && !(decoders.get(source) == decoder && state != null
                        && state.second == DecodeCallback.STATE_DECODING && state.first.first == -1))
                    source.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void onEnd(ClipSource source, ClipDecoder decoder) {
        synchronized (lock) {
            // Only a loop source still inside its span is restarted with a fresh decoder;
            // everything else is finished.
            if (idle.get() || !source.isLoop() || lastTimeUs >= Math.min(getTotalDurationUs(), source.getEndPositionUs() < 0 ? timings.get(source).second : source.getEndPositionUs())) {
                stopDecoder(source);
            } else {
                ClipDecoder newDecoder;
                if (decoder instanceof TextDecoder) newDecoder = new TextDecoder(context, source);
                else newDecoder = new ClipDecoder(context, source);
                // Replacing the entry makes onFrame ignore the old decoder. The state stays
                // DECODING, so the new decoder's frames are accepted.
                decoders.put(source, newDecoder);
                executor.execute(() -> runDecoder(newDecoder));
            }
        }
    }

    public long getCurrentTimeUs() {
        synchronized (lock) {
            return lastTimeUs;
        }
    }

    /**
     * The primary decoder seeks to the timeline time directly. A non-primary source seeks only
     * while the time is inside its span, mapped into its media. Example: start position 2000000,
     * timing (1000000, 4000000), start time 1000000 and timeUs 6500000 give 4500000 % 3000000 +
     * 1000000 = 2500000.
     */
    public void seekTo(long timeUs) {
        synchronized (lock) {
            if (timeUs == lastTimeUs) return;
            for (ClipSource source : decoders.keySet()) {
                ClipDecoder decoder = decoders.get(source);
                Pair<Long, Long> timing = timings.get(source);
                if (decoder != null && timing != null) {
                    if (source.isPrimary()) decoder.seek(timeUs);
                    else if (timeUs >= source.getStartPositionUs() && timeUs < (source.getEndPositionUs() < 0 ? timing.second : source.getEndPositionUs()))
                        decoder.seek((timeUs - source.getStartPositionUs()) % (timing.second - timing.first) + source.getStartTimeUs());
                }
                // Wakes any decoder blocked in onFrame so it reaches feedInput, where the pending
                // seek is applied.
                synchronized (source) {
                    source.notifyAll();
                }
            }
            lastTimeUs = timeUs;
        }
    }

    /**
     * Each new source starts IDLE with texture -1 and time 0. The render thread is started if none
     * runs, and it then waits because state is IDLE.
     */
    public void addSources(@NonNull Context context, @NonNull List<? extends ClipSource> srcs) {
        synchronized (lock) {
            for (ClipSource source : srcs) {
                // A second primary source is skipped; the primary one defines total duration.
                if (source.isPrimary() && hasPrimary()) continue; //only one primary source is taken
                ClipDecoder decoder;
                if (source instanceof TextTrack && !source.isPrimary()) {
                    decoder = new TextDecoder(context, source);
                    TextTrack textTrack = (TextTrack) source;
                    timings.put(textTrack, Pair.create(0L, textTrack.getEndPositionUs() < 0 ? textTrack.getDurationMs() * 1000L : textTrack.getEndPositionUs()));
                } else {
                    decoder = new ClipDecoder(context, source);
                    // When there is no trim end, the media duration is converted from milliseconds
                    // to microseconds.
                    timings.put(source, Pair.create(source.getStartTimeUs(), source.getEndTimeUs() < 0 ? MediaUtils.getDurationMs(context, source.getUri()) * 1000L : source.getEndTimeUs()));
                }
                decoders.put(source, decoder);
                decoderStates.put(source, Pair.create(Pair.create(-1, 0L), DecodeCallback.STATE_IDLE));
                sources.add(source);
            }
            startRenderThread(false);
            state = DecodeCallback.STATE_IDLE;
        }
    }

    /**
     * The source is marked DECODING before its thread runs, so findNextFrame holds back all mixing
     * until that decoder's first frame arrives.
     */
    public void startDecode(ClipSource source) {
        ClipDecoder decoder = decoders.get(source);
        if (decoder != null && decoderStates.containsKey(source)) {
            decoderStates.put(source, Pair.create(decoderStates.get(source).first, DecodeCallback.STATE_DECODING));
            executor.execute(() -> runDecoderAsync(decoder));
        }
    }

    /**
     * Replaces the texture and time but keeps the state; it does nothing for an unknown source.
     */
    public final void updateState(ClipSource source, int texture, long timeStampUs) {
        Pair<Pair<Integer, Long>, Integer> state = decoderStates.get(source);
        if (state != null) decoderStates.put(source, Pair.create(Pair.create(texture, timeStampUs), state.second));
    }

    public final boolean hasPrimary() {
        for (ClipSource source : timings.keySet()) {
            if (source.isPrimary()) return true;
        }
        return false;
    }

    /**
     * Returns the smallest pending timestamp among decoding sources and every source at it;
     * returns -1 if any decoding source has no frame yet, or stops everything when the primary
     * source finished.
     */
    public final Pair<Long, List<ClipSource>> findNextFrame() {
        List<ClipSource> ret = new ArrayList<>();
        // -1 stands for no candidate yet. With no decoding source, the result is -1 with an empty
        // list.
        long result = -1L;
        for (ClipSource source : decoderStates.keySet()) {
            Pair<Pair<Integer, Long>, Integer> decoderState = decoderStates.get(source);
            if (decoderState != null) {
                if (decoderState.second == DecodeCallback.STATE_FINISHED && source.isPrimary()) {
                    idle.set(true);
                    return Pair.create(-1L, Collections.emptyList());
                } else if (decoderState.second == DecodeCallback.STATE_DECODING && decoderState.first.first == -1) {
                    return Pair.create(-1L, Collections.emptyList());
                } else if (decoderState.second == DecodeCallback.STATE_DECODING && (result < 0 || decoderState.first.second < result)) {
                    result = decoderState.first.second;
                }
            }
        }
        // Every source at the smallest time is returned. Example: A at 4000 and B and C at 3000
        // give 3000 with B and C.
        for (ClipSource source : decoderStates.keySet()) {
            Pair<Pair<Integer, Long>, Integer> decoderState = decoderStates.get(source);
            if (decoderState != null && decoderState.second == DecodeCallback.STATE_DECODING && decoderState.first.second == result) {
                ret.add(source);
            }
        }
        return Pair.create(result, ret);
    }

    /**
     * The render thread waits at its next iteration, and decoders then block in onFrame because
     * their frames are not mixed.
     */
    public void pause() {
        synchronized (lock) {
            state = DecodeCallback.STATE_PAUSED;
        }
    }

    /**
     * Each waiting decoder is stopped, cancelled and woken while holding its source monitor so it
     * can leave onFrame; a render thread waiting to be played or resumed is woken to end.
     */
    public void release() {
        synchronized (lock) {
            for (ClipSource source : decoders.keySet()) {
                synchronized (source) {
                    stopDecoder(source);
                    decoders.get(source).cancel();
                    source.notifyAll();
                }
            }
            // Setting idle ends the render loop, and notifyAll frees it if it is waiting to be
            // played or resumed.
            idle.set(true);
            lock.notifyAll();
            decoders.clear();
            decoderStates.clear();
            timings.clear();
            renderedIndices.clear();
        }
    }

    public void resume() {
        synchronized (lock) {
            state = DecodeCallback.STATE_RESUMED;
            lock.notifyAll();
        }
    }

    /**
     * Resetting seekSynced makes the next primary frame seed the text tracks again; only the
     * primary decoder is started here.
     */
    public void play() {
        synchronized (lock) {
            for (ClipSource source : decoders.keySet()) {
                if (source.isPrimary()) {
                    seekSynced = false;
                    startDecode(source);
                    break;
                }
            }
            state = DecodeCallback.STATE_DECODING;
            lock.notifyAll();
        }
    }

    public MergeManager(android.opengl.EGLContext sharedContext, Size outSize) {
        this.glContext = sharedContext;
        this.outputSize = outSize;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * With no context given, renderLoop creates its own EGL context.
     */
    public MergeManager(Size outSize) {
        this.glContext = null;
        this.outputSize = outSize;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Marks the source FINISHED while keeping its last texture and time, and withdraws its
     * announced texture. Callers hold the lock.
     */
    public void stopDecoder(ClipSource source) {
        ClipDecoder decoder = decoders.get(source);
        Pair<Pair<Integer, Long>, Integer> decoderState = decoderStates.get(source);
        if (decoder != null && decoderState != null) {
            decoderStates.put(source, Pair.create(decoderState.first, DecodeCallback.STATE_FINISHED));
            if (decodeCallback != null && renderedIndices.containsKey(source)) {
                while (decodeCallback != null && (decodeCallback.onTextureRemoved(renderedIndices.get(source)) != DecodeCallback.STATE_STOP))
                    ;
                renderedIndices.remove(source);
            }
        }
    }

    public void setCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public EGLContext getSharedContext() {
        return sharedContext;
    }

    /**
     * Drops every per-source map and the source list, then adds the new list.
     */
    public void setSources(@NonNull Context context, @NonNull List<? extends ClipSource> sources) {
        this.context = context;
        decoders.clear();
        decoderStates.clear();
        timings.clear();
        renderedIndices.clear();
        this.sources.clear();
        addSources(context, sources);
    }

    /**
     * Only one render thread runs at a time: the call returns while one is active.
     */
    public final void startRenderThread(boolean useSv) {
        if (!idle.get()) return;
        idle.set(false);
        executor.execute(() -> renderLoop(useSv));
    }

    /**
     * The primary source's span is the total length; -1 when there is none.
     */
    public long getTotalDurationUs() {
        for (ClipSource source : timings.keySet()) {
            if (source.isPrimary() && timings.containsKey(source))
                return timings.get(source).second - timings.get(source).first;
        }
        return -1L;
    }

    /**
     * Every callback call is repeated until it returns STATE_STOP.
     */
    public interface DecodeCallback {
        int STATE_DECODING = 1;
        int STATE_FINISHED = 2;
        int STATE_PAUSED = 3;
        int STATE_RESUMED = 4;
        int STATE_STOP = 2;
        int STATE_IDLE = 0;

        /**
         * Called by renderLoop after its loop ends.
         */
        int onStart();

        int onTextureAdded(int texture, int position);

        int onFrameMixed(int texture, long presentationTimeUs);

        int onTextureRemoved(int texture);
    }

}
