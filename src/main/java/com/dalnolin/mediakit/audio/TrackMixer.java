/*
 * Mixes decoded PCM from several audio clips placed on one timeline into a single stream handed to
 * an OutputSink. Decoders run on a thread pool and push data through onBuffer into per-track
 * pending buffers, each tagged waiting, decoding or finished. One mix-loop thread starts and
 * finishes secondary tracks as the timeline position crosses their ranges, then takes the byte
 * count every active track can supply, mixes it and writes it to the sink, advancing the position.
 * One lock guards the maps, state and position and also carries pause and resume through wait and
 * notifyAll. The expected order is prepare or load, then start; seekTo rebuilds decoders and
 * release ends the loop.
 */
package com.dalnolin.mediakit.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.util2.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An audio mixer which would mix multiple {@link AudioClipSource} into single audio track.
 */
public class TrackMixer implements AudioDecoder.DecoderListener {
    private static final int STATE_PREPARED = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_STOPPED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_FLUSHED = 4;

    public OutputSink sink;
    /**
     * Guards the maps, state and positionUs, and is the monitor that paused threads wait on.
     */
    public Object lock = new Object();
    /**
     * Keyed by the track objects stored in prepare. seekTo and onEnd replace the value, which lets
     * late callbacks from a replaced decoder be recognised.
     */
    public Map<AudioClipSource, AudioDecoder> decoders = new ConcurrentHashMap<>();
    // Pending PCM data of each track and its state: 0 waiting, 1 decoding, 2 finished.
    public Map<AudioClipSource, Pair<ByteBuffer, Integer>> buffers = new ConcurrentHashMap<>();
    /**
     * Clip start and end in microseconds of source time; a negative clip end is replaced by the
     * media duration.
     */
    public Map<AudioClipSource, Pair<Long, Long>> ranges = new ConcurrentHashMap<>();
    public AtomicBoolean stopped = new AtomicBoolean();
    public Context context;
    public int state;
    public ExecutorService executor;
    public long positionUs = 0;

    public TrackMixer() {
        executor = Executors.newCachedThreadPool();
    }

    public void setSink(OutputSink sink) {
        this.sink = sink;
    }

    @Override
    public void onBuffer(AudioClipSource track, AudioDecoder decoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        synchronized (lock) {
            // A decoder replaced by seekTo or onEnd may still deliver from its thread; its data is
            // dropped here.
            if (decoders.get(track) != decoder)
                return;
            // Only a decoding track takes data, so output for a waiting or finished track is
            // discarded.
            if (buffers.get(track).second != 1)
                return;
            // Append the decoded data to the track's pending buffer.
            appendBuffer(track, buffer, bufferInfo);
            try {
                if (state == STATE_PAUSED) {
                    // Blocks this decoder thread after its data is stored; wait releases the lock,
                    // so flush, start or the mix loop can still take it.
                    lock.wait();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void onEnd(AudioClipSource track, AudioDecoder decoder) {
        synchronized (lock) {
            // Start new audio decoder again if current rendering position is within the range of track.
            if (!stopped.get() && track.isLooping() &&
                    positionUs < Math.min(getLoopDurationUs(), track.getEndTimeUs() < 0 ? ranges.get(track).second : track.getEndTimeUs())) {
                try {
                    // The new decoder replaces the map entry and the track stays decoding, so its
                    // buffers are accepted. Example: with a main clip length of 10 s and a track
                    // end of 6 s, an end reached at 4 s restarts the track, while one reached at 6
                    // s finishes it.
                    AudioDecoder newDecoder = new AudioDecoder(context, track);
                    newDecoder.prepareExtractor();
                    newDecoder.prepareDecoder();
                    newDecoder.setListener(this);
                    decoders.put(track, newDecoder);
                    executor.execute(() -> {
                        newDecoder.start();
                        newDecoder.decode();
                    });
                } catch (IOException ignored) {
                }
            } else {
                // Finish rendering current audio track otherwise.
                finishTrack(track);
            }
        }
    }

    public final void appendBuffer(AudioClipSource track, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        Pair<ByteBuffer, Integer> entry = buffers.get(track);
        // A track cleared by release or load has no entry, so its data is ignored.
        if (entry != null) {
            // Sized for the unread remainder plus the new bytes, e.g. 100 unread + 4096 new =
            // 4196. Bytes the mix loop has already read are dropped by this copy.
            ByteBuffer pcmData = ByteBuffer.allocateDirect(entry.first.remaining()
                    + Math.min(bufferInfo.size, buffer.capacity())).order(ByteOrder.LITTLE_ENDIAN);
            pcmData.clear();
            pcmData.put(entry.first);
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + Math.min(bufferInfo.size, buffer.capacity()));
            pcmData.put(buffer);
            pcmData.rewind();
            buffers.put(track, Pair.create(pcmData, entry.second));
        }
    }

    /**
     * Load the track into mixer which would create instances and prepare to mix.
     *
     * @param context The context used by mixer.
     * @param tracks  List of tracks to load by mixer.
     * @throws IOException It's thrown if a track's decoder cannot be created.
     */
    public void load(@NonNull Context context, @NonNull List<AudioClipSource> tracks) throws IOException {
        // The old decoders are released before the maps are cleared.
        this.context = context;
        for (AudioDecoder decoder : decoders.values()) {
            decoder.release();
        }
        decoders.clear();
        buffers.clear();
        ranges.clear();
        prepare(context, tracks);
    }

    /**
     * Pause the mixer which can be resumed by calling {@link TrackMixer#flush()} later.
     */
    public void pause() {
        synchronized (lock) {
            // Only the state changes; the mix loop and decoder callbacks wait at their next check
            // until start, stop or flush calls notifyAll.
            state = STATE_PAUSED;
        }
    }

    /**
     * Release the decoders and clear all loaded tracks.
     */
    public void release() {
        synchronized (lock) {
            // Ends a running mix loop.
            stopped.set(true);
            // The mix loop sees the flag on its next pass, leaves and calls the sink's finish.
            for (AudioDecoder decoder : decoders.values()) {
                decoder.release();
            }
            decoders.clear();
            buffers.clear();
            ranges.clear();
        }
    }

    public void seekTo(long timeUs) {
        synchronized (lock) {
            // A seek to the current position keeps the decoders and the pending data.
            if (timeUs == positionUs)
                return;
            // Recreate the decoder of every track; it starts decoding only once seeked.
            for (AudioClipSource track : decoders.keySet()) {
                try {
                    AudioDecoder decoder = decoders.get(track);
                    if (decoder != null) {
                        decoder.release();
                    }
                    decoder = new AudioDecoder(context, track);
                    decoder.prepareExtractor();
                    decoder.prepareDecoder();
                    decoder.setListener(this);
                    decoders.put(track, decoder);
                } catch (IOException ignored) {
                }
                AudioDecoder decoder = decoders.get(track);
                Pair<Long, Long> range = ranges.get(track);
                if (decoder == null || range == null) {
                    continue;
                }
                // For other tracks the source position wraps over the clip length. Example: track
                // start 2 s, clip 1–4 s, end 12 s, seek to 9 s gives (9 − 2) mod 3 + 1 = 2 s into
                // the source. Outside the range the decoder is not seeked.
                if (track.isMain()) {
                    // Seek the main track's decoder straight to the position.
                    decoder.seekTo(timeUs);
                } else if (timeUs >= track.getStartTimeUs() &&
                        timeUs < (track.getEndTimeUs() < 0 ? range.second : track.getEndTimeUs())) {
                    // Seek audio decoder to specified positionUs if its' within track range.
                    decoder.seekTo((timeUs - track.getStartTimeUs()) % (range.second - range.first) + track.getClipStartUs());
                }
                // Pending data is from the old position. Other tracks wait again, so the mix loop
                // starts them within their range; the main track goes on decoding if it was.
                Pair<ByteBuffer, Integer> entry = buffers.get(track);
                buffers.put(track, Pair.create(ByteBuffer.allocateDirect(0).order(ByteOrder.LITTLE_ENDIAN),
                        track.isMain() ? entry.second : 0));
                // A decoder that could not be recreated stays released and is not started.
                if (track.isMain() && entry.second == 1 && decoder.codec != null) {
                    startTrack(track);
                }
            }
            // Set after every decoder is rebuilt, so the mix loop's next pass starts the tracks
            // whose range covers the new position.
            positionUs = timeUs;
        }
    }

    /**
     * Length of the main track's clip in microseconds, or -1 when there is no main track; the mix
     * loop uses it to bound every secondary track's end.
     */
    public long getLoopDurationUs() {
        for (AudioClipSource track : ranges.keySet()) {
            if (track.isMain() && ranges.containsKey(track)) {
                return ranges.get(track).second - ranges.get(track).first;
            }
        }
        return -1;
    }

    public void start() {
        synchronized (lock) {
            // Start the main track's decoder and the mixing loop.
            for (AudioClipSource track : decoders.keySet()) {
                // Only one main track is started, together with the mix loop. Without a main track
                // the state still becomes started, but nothing is mixed.
                if (!track.isMain())
                    continue;
                startTrack(track);
                startMixLoop();
                break;
            }
            state = STATE_STARTED;
            lock.notifyAll();
        }
    }

    public void stop() {
        synchronized (lock) {
            // Finish the main track.
            for (AudioClipSource track : decoders.keySet()) {
                if (!track.isMain())
                    continue;
                // The main track takes no more data; once its pending data is used up,
                // getMinAvailable sets stopped and the loop ends.
                finishTrack(track);
                break;
            }
            state = STATE_STOPPED;
            lock.notifyAll();
        }
    }

    private void mixLoop() {
        while (!stopped.get()) {
            synchronized (lock) {
                try {
                    if (state == STATE_PAUSED)
                        lock.wait();
                } catch (InterruptedException ignored) {
                }
                // Start or finish decoding tracks if current positionUs is within the range or beyond.
                for (AudioClipSource track : decoders.keySet()) {
                    if (track.isMain() || !buffers.containsKey(track))
                        continue;
                    // Example: a main clip length of 10 s and a track end of 6 s give an end of 6
                    // s, while a looping track uses 10 s.
                    long end = Math.min(getLoopDurationUs(), track.getEndTimeUs() < 0 ? ranges.get(track).second : track.getEndTimeUs());
                    if (track.isLooping()) {
                        end = getLoopDurationUs();
                    }
                    // Tracks past their end stop taking data, and waiting tracks whose start has
                    // been reached begin decoding.
                    if (positionUs >= end && buffers.get(track).second == 1) {
                        finishTrack(track);
                    } else if (positionUs >= track.getStartTimeUs() && positionUs < end && buffers.get(track).second == 0) {
                        startTrack(track);
                    }
                }
                // The byte count every active track can supply; it is zero while any decoding
                // track has nothing pending.
                int available = getMinAvailable();
                if (available > 0) {
                    List<Pair<ByteBuffer, Integer>> list = new ArrayList<>(buffers.values());
                    ByteBuffer outBuffer = null;
                    for (int i = 0; i < list.size(); i++) {
                        ByteBuffer buffer = list.get(i).first;
                        if (buffer.remaining() <= 0)
                            continue;
                        // Every non-empty pending buffer holds at least available bytes, so each
                        // chunk has exactly that size.
                        int size = Math.min(available, buffer.remaining());
                        byte[] array = new byte[size];
                        // Reading moves the stored buffer's position, which consumes those bytes
                        // in place.
                        buffer.get(array, 0, array.length);
                        if (outBuffer == null) {
                            outBuffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
                        } else {
                            // Chunks are folded in pairwise with AudioBufferUtils.mix, which
                            // writes the result into one of its arguments.
                            outBuffer = AudioBufferUtils.mix(outBuffer, ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN));
                        }
                    }
                    // Example: 4410 bytes are 2205 samples, which moves the position by 50000 µs.
                    if (outBuffer != null) {
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        bufferInfo.set(0, available, positionUs, 0);
                        if (sink != null) {
                            // Retry until the sink reports the buffer as written.
                            while (sink.write(outBuffer, bufferInfo) != 2) ;
                        }
                        // Advance by the duration of those bytes as 16-bit mono PCM at 44.1 kHz.
                        positionUs += (long) (available * 1.0f / 2.0f * 1000000f / 44100f);
                    }
                }
            }
        }
        if (sink != null) {
            sink.finish();
        }
    }

    public final void startMixLoop() {
        // Cleared before scheduling, so a loop ended by release or by a finished main track can
        // run again.
        stopped.set(false);
        executor.execute(this::mixLoop);
    }

    public void startTrack(AudioClipSource track) {
        AudioDecoder decoder = decoders.get(track);
        if (decoder != null && buffers.containsKey(track)) {
            // The decoding state is set before the decoder runs, since onBuffer drops data for any
            // other state; start and decode then run on a pool thread.
            buffers.put(track, Pair.create(buffers.get(track).first, 1));
            executor.execute(() -> {
                decoder.start();
                decoder.decode();
            });
        }
    }

    public void finishTrack(AudioClipSource track) {
        AudioDecoder decoder = decoders.get(track);
        if (decoder != null && buffers.containsKey(track)) {
            // Only the state changes: the decoder keeps running but onBuffer discards its output,
            // while the mix loop still drains what is pending.
            buffers.put(track, Pair.create(buffers.get(track).first, 2));
        }
    }

    public void prepare(@NonNull Context context, @NonNull List<AudioClipSource> tracks) throws IOException {
        synchronized (lock) {
            for (AudioClipSource track : tracks) {
                // A source without audio is replaced by a copy with the same timing and volume 0,
                // and the copy, not the caller's object, becomes the map key.
                if (!MediaUtils.hasAudio(context, track.getUri())) {
                    AudioClipSource.Builder builder = new AudioClipSource.Builder();
                    builder.setUri(track.getUri());
                    builder.setVolume(0.0f);
                    builder.setTrimStartUs(track.getClipStartUs());
                    builder.setTrimEndUs(track.getClipEndUs());
                    builder.setStartPositionUs(track.getStartTimeUs());
                    builder.setEndPositionUs(track.getEndTimeUs());
                    builder.setLoop(track.isLooping());
                    builder.setPrimary(track.isMain());
                    track = builder.build();
                }
                AudioDecoder decoder = new AudioDecoder(context, track);
                decoder.prepareExtractor();
                decoder.prepareDecoder();
                decoder.setListener(this);
                decoders.put(track, decoder);
                buffers.put(track, Pair.create(ByteBuffer.allocateDirect(0).order(ByteOrder.LITTLE_ENDIAN), 0));
                // The range end falls back to the media duration, converted from ms to µs.
                ranges.put(track, Pair.create(track.getClipStartUs(), track.getClipEndUs() < 0 ?
                        MediaUtils.getDurationMs(context, track.getUri()) * 1000L : track.getClipEndUs()));
            }
            state = STATE_PREPARED;
        }
    }

    public void flush() {
        synchronized (lock) {
            for (AudioClipSource track : decoders.keySet()) {
                // Discards pending data but keeps each state, so decoding tracks go on decoding.
                Pair<ByteBuffer, Integer> entry = buffers.get(track);
                if (entry != null) {
                    buffers.put(track, Pair.create(ByteBuffer.allocateDirect(0)
                            .order(ByteOrder.LITTLE_ENDIAN), entry.second));
                }
            }
            state = STATE_FLUSHED;
            // FLUSHED is not PAUSED, so the woken waits do not pause again; this is how a pause is
            // undone.
            lock.notifyAll();
        }
    }

    public final int getMinAvailable() {
        int available = Integer.MAX_VALUE;
        for (AudioClipSource track : buffers.keySet()) {
            Pair<ByteBuffer, Integer> entry = buffers.get(track);
            if (entry == null)
                continue;
            // A finished track without pending data; mixing stops once it is the main track.
            if (entry.second == 2 && entry.first.remaining() <= 0) {
                if (track.isMain()) {
                    stopped.set(true);
                    available = 0;
                }
                continue;
            }
            // Waiting tracks are left out, so a track that has not started yet does not hold the
            // mix back; a decoding track with no data makes the result 0.
            if (entry.second != 0 && entry.first.remaining() < available) {
                available = entry.first.remaining();
            }
        }
        return buffers.size() > 0 ? available : 0;
    }

    /**
     * Receives the mixed PCM on the mix-loop thread while the mixer's lock is held.
     */
    public interface OutputSink {
        /**
         * Must return 2 once the buffer is taken; otherwise the mix loop calls it again with the
         * same buffer.
         */
        int write(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

        void finish();
    }
}
