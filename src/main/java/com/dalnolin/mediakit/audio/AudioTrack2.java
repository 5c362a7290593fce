package com.dalnolin.mediakit.audio;

import android.net.Uri;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

/**
 * A single audio source. Can be a segment of a larger audio file.
 */
public class AudioTrack2 {
    public final Uri uri;
    public final float volume;
    public final long clipStartUs, clipEndUs;
    /**
     * AudioDecoder chooses between decoding and silence by volume, not by this flag.
     */
    public final boolean muted;

    public final long trimStartUs;
    public final long trimEndUs;

    public final boolean looped;

    /**
     * Stores values exactly as given. Nothing is checked or clamped.
     */
    public AudioTrack2(@NonNull Uri uri, float volume, long clipStartUs, long clipEndUs,
                       long trimStartUs, long trimEndUs, boolean muted, boolean looped) {
        this.uri = uri;
        this.volume = volume;
        this.clipStartUs = clipStartUs;
        this.clipEndUs = clipEndUs;
        this.trimStartUs = trimStartUs;
        this.trimEndUs = trimEndUs;
        this.muted = muted;
        this.looped = looped;
    }

    public long getTrimEndUs() {
        return trimEndUs;
    }

    public long getTrimStartUs() {
        return trimStartUs;
    }

    public long getClipEndUs() {
        return clipEndUs;
    }

    public long getClipStartUs() {
        return clipStartUs;
    }

    public Uri getUri() {
        return uri;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isLooped() {
        return looped;
    }

    /**
     * TrackConfig Builder.
     */
    public static class TrackConfigBuilder {
        public Uri uri;
        public float volume = 1f;
        /**
         * Defaults cover the whole source: start at 0, and an end of -1 means no end limit.
         */
        public long clipStartUs = 0, clipEndUs = -1;
        /**
         * The trim range uses the same convention, with -1 meaning no end.
         */
        public long trimStartUs = 0, trimEndUs = -1;
        public boolean muted;

        public boolean looped;

        /**
         * Sets uri as the content to be edited.
         */
        public TrackConfigBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Set volume intensity.
         * The normal volume intensity is 1f, and the volume is muted when it is set to 0
         * values between [0f, 2f]
         */
        public TrackConfigBuilder setVolume(@FloatRange(from = 0, to = 2) float volume) {
            this.volume = volume;
            return this;
        }

        /**
         * Set whether to mute
         */
        public TrackConfigBuilder setMuted(boolean isMuted) {
            muted = isMuted;
            return this;
        }

        /**
         * Trim start offset.
         *
         * @param trimStartUs Start position, default is 0
         */
        public TrackConfigBuilder setTrimStartUs(long trimStartUs) {
            this.trimStartUs = trimStartUs;
            return this;
        }

        /**
         * Set the end offset, default is -1
         */
        public TrackConfigBuilder setTrimEndUs(long trimEndUs) {
            this.trimEndUs = trimEndUs;
            return this;
        }

        /**
         * Set loop playback
         */
        public TrackConfigBuilder setLooped(boolean looped) {
            this.looped = looped;
            return this;
        }

        /**
         * set clipStartUs with operation time
         */
        public TrackConfigBuilder setClipStartUs(long clipStartUs) {
            this.clipStartUs = clipStartUs;
            return this;
        }

        /**
         * Set clipEndUs with operation time
         */
        public TrackConfigBuilder setClipEndUs(long clipEndUs) {
            this.clipEndUs = clipEndUs;
            return this;
        }

        /**
         * build AudioTrack2
         */
        public AudioTrack2 build() {
            // Every field is passed through unchanged, including a uri that was never set.
            return new AudioTrack2(uri, volume, clipStartUs, clipEndUs,
                    trimStartUs, trimEndUs, muted, looped);
        }
    }
}
