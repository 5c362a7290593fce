package com.dalnolin.mediakit.audio;

import android.net.Uri;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

/**
 * A single audio source. Can be a segment of a larger audio file.
 */
public class AudioClipSource {
    public final Uri uri;
    /**
     * Gain factor where 1 leaves the level unchanged and 0 is silent. The constructor does not
     * enforce the builder's 0 to 2 range.
     */
    public final float volume;
    /**
     * Trim range within the source, in microseconds. From the builder, a clipEndUs of -1 means no
     * end limit.
     */
    public final long clipStartUs, clipEndUs;
    /**
     * The primary source sets the mix length (TrackMixer's main track).
     */
    public final boolean primary;

    /**
     * Placement on the output timeline, in microseconds. This is separate from the trim range
     * within the source.
     */
    public final long startPositionUs;
    public final long endPositionUs;

    /**
     * Only stored here and exposed through isLooping.
     */
    public final boolean looped;

    /**
     * Stores values exactly as given. Nothing is checked or clamped.
     */
    public AudioClipSource(@NonNull Uri uri, float volume, long clipStartUs, long clipEndUs,
                       long startPositionUs, long endPositionUs, boolean primary, boolean looped) {
        this.uri = uri;
        this.volume = volume;
        this.clipStartUs = clipStartUs;
        this.clipEndUs = clipEndUs;
        this.startPositionUs = startPositionUs;
        this.endPositionUs = endPositionUs;
        this.primary = primary;
        this.looped = looped;
    }

    /**
     * End on the output timeline.
     */
    public long getEndTimeUs() {
        return endPositionUs;
    }

    public long getStartTimeUs() {
        return startPositionUs;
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

    public boolean isMain() {
        return primary;
    }

    public boolean isLooping() {
        return looped;
    }

    /**
     * Builder of an AudioClipSource.
     */
    public static class Builder {
        /**
         * Fields are public, so they can be set directly as well as through the setters. build()
         * may be called more than once.
         */
        public Uri uri;
        public float volume = 1f;
        /**
         * Defaults cover the whole source: start at 0, and an end of -1 means no end limit.
         */
        public long clipStartUs = 0, clipEndUs = -1;
        /**
         * The timeline position uses the same convention, with -1 meaning no end.
         */
        public long startPositionUs = 0, endPositionUs = -1;
        public boolean primary;

        public boolean looped;

        /**
         * Sets uri as the content to be edited.
         */
        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Set volume intensity.
         * The normal volume intensity is 1f, and the volume is muted when it is set to 0
         * values between [0f, 2f]
         */
        public Builder setVolume(@FloatRange(from = 0, to = 2) float volume) {
            // @FloatRange is only a lint hint, so values outside 0 to 2 are stored as given.
            this.volume = volume;
            return this;
        }

        /**
         * Set whether this is the primary source
         */
        public Builder setPrimary(boolean isPrimary) {
            primary = isPrimary;
            return this;
        }

        /**
         * Start position on the output timeline.
         *
         * @param startPositionUs Start position, default is 0
         */
        public Builder setStartPositionUs(long startPositionUs) {
            this.startPositionUs = startPositionUs;
            return this;
        }

        /**
         * Set the end offset, default is -1
         */
        public Builder setEndPositionUs(long endPositionUs) {
            // A timeline end in microseconds; -1 leaves the clip open-ended.
            this.endPositionUs = endPositionUs;
            return this;
        }

        /**
         * Set loop playback
         */
        public Builder setLoop(boolean looped) {
            this.looped = looped;
            return this;
        }

        /**
         * Trim start within the source
         */
        public Builder setTrimStartUs(long clipStartUs) {
            // An offset into the source file, unlike setStartPositionUs, which places the clip on
            // the output timeline.
            this.clipStartUs = clipStartUs;
            return this;
        }

        /**
         * Trim end within the source
         */
        public Builder setTrimEndUs(long clipEndUs) {
            this.clipEndUs = clipEndUs;
            return this;
        }

        /**
         * build AudioClipSource
         */
        public AudioClipSource build() {
            // Every field is passed through unchanged, including a uri that was never set.
            return new AudioClipSource(uri, volume, clipStartUs, clipEndUs,
                    startPositionUs, endPositionUs, primary, looped);
        }
    }
}
