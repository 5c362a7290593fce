package com.dalnolin.mediakit.export;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.MediaExtractor;
import android.net.Uri;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import com.dalnolin.mediakit.audio.AudioClipSource;
import com.dalnolin.mediakit.decode.ClipSource;
import com.dalnolin.mediakit.filter.FilterChain;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.text.TextTrack;

import java.util.Collections;
import java.util.List;

/**
 * The export plan for one input item, built by MediaComposer and read by ImageComposer. Times
 * are in microseconds of the source; clipStartUs..clipEndUs is the part that is exported.
 */
public class ExportTrack {
    public String mediaId;
    public Uri uri;
    public MediaExtractor videoExtractor;
    public MediaExtractor audioExtractor;
    public FilterChain filterChain;
    public Size resolution;
    public long durationUs;
    public float sourceScale = 1f;
    public String cacheDir;
    public Pair<Bitmap, Integer> background;
    public Bitmap decoration;
    public long clipStartUs;
    public long clipEndUs;
    public int rotation;
    /**
     * Each entry pairs a filter type with the paths it covers and the time range in which it
     * applies. The list fields start empty so that a track built without their setters can still
     * be iterated, but a setter stores whatever list it gets, null included.
     */
    public List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaics = Collections.emptyList();
    /**
     * brightness, contrast, saturation, exposure, highlights, shadows, temperature, tint, sharpness
     */
    public float[] colorAdjustments = new float[9];
    /**
     * translateX, translateY, scaleX, scaleY, rotation
     */
    public float[] transform = new float[5];
    public List<AudioClipSource> audioTracks = Collections.emptyList();
    public List<ClipSource> videoTracks = Collections.emptyList();
    public List<TextTrack> textTracks = Collections.emptyList();
    public boolean flipVertical;
    public boolean flipHorizontal;
    /**
     * Each entry pairs a factor with the source time range it applies to.
     */
    public List<Pair<Float, Range<Long>>> timeScales = Collections.emptyList();
    public boolean mute;
    public boolean pitchChange;

    public MediaExtractor getVideoExtractor() {
        return videoExtractor;
    }

    public MediaExtractor getAudioExtractor() {
        return audioExtractor;
    }

    public FilterChain getFilterChain() {
        return filterChain;
    }

    public Size getResolution() {
        return resolution;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getClipStartUs() {
        return clipStartUs;
    }

    public long getClipEndUs() {
        return clipEndUs;
    }

    public List<TextTrack> getTextTracks() {
        return textTracks;
    }

    public boolean isMute() {
        return mute;
    }

    public static class Builder {
        /**
         * build() hands out this same instance. Setters called after build() still change the
         * built track, and every build() call returns the same object.
         */
        private final ExportTrack track = new ExportTrack();

        public Builder setMediaId(String mediaId) {
            track.mediaId = mediaId;
            return this;
        }

        public Builder setUri(Uri uri) {
            track.uri = uri;
            return this;
        }

        public Builder setVideoExtractor(MediaExtractor extractor) {
            track.videoExtractor = extractor;
            return this;
        }

        public Builder setAudioExtractor(MediaExtractor extractor) {
            track.audioExtractor = extractor;
            return this;
        }

        public Builder setFilterChain(FilterChain filterChain) {
            track.filterChain = filterChain;
            return this;
        }

        public Builder setResolution(Size resolution) {
            track.resolution = resolution;
            return this;
        }

        /**
         * ImageComposer starts the next track this many microseconds later on the output and adds
         * this value to the total it uses for progress.
         */
        public Builder setDuration(long durationUs) {
            track.durationUs = durationUs;
            return this;
        }

        public Builder setSourceScale(float sourceScale) {
            track.sourceScale = sourceScale;
            return this;
        }

        public Builder setCacheDir(String cacheDir) {
            track.cacheDir = cacheDir;
            return this;
        }

        public Builder setBackground(Pair<Bitmap, Integer> background) {
            track.background = background;
            return this;
        }

        public Builder setDecoration(Bitmap decoration) {
            track.decoration = decoration;
            return this;
        }

        /**
         * Both ends are stored as given, in source microseconds. Nothing here orders or bounds
         * them.
         */
        public Builder setClipRange(long startUs, long endUs) {
            track.clipStartUs = startUs;
            track.clipEndUs = endUs;
            return this;
        }

        public Builder setRotation(int rotation) {
            track.rotation = rotation;
            return this;
        }

        public Builder setMosaics(List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaics) {
            track.mosaics = mosaics;
            return this;
        }

        public Builder setColorAdjustments(float brightness, float contrast, float saturation, float exposure,
                                           float highlights, float shadows, float temperature, float tint, float sharpness) {
            // Each call makes a new array in the order of the field's comment, so an array read
            // earlier keeps its old values.
            track.colorAdjustments = new float[]{brightness, contrast, saturation, exposure, highlights, shadows, temperature, tint, sharpness};
            return this;
        }

        public Builder setTransform(float translateX, float translateY, float scaleX, float scaleY, float rotation) {
            // Each call makes a new array, in the order of the field's comment.
            track.transform = new float[]{translateX, translateY, scaleX, scaleY, rotation};
            return this;
        }

        public Builder setAudioTracks(List<AudioClipSource> audioTracks) {
            track.audioTracks = audioTracks;
            return this;
        }

        public Builder setVideoTracks(List<ClipSource> videoTracks) {
            track.videoTracks = videoTracks;
            return this;
        }

        public Builder setTextTracks(List<TextTrack> textTracks) {
            track.textTracks = textTracks;
            return this;
        }

        public Builder setFlipVertical(boolean flip) {
            track.flipVertical = flip;
            return this;
        }

        public Builder setFlipHorizontal(boolean flip) {
            track.flipHorizontal = flip;
            return this;
        }

        public Builder setTimeScales(List<Pair<Float, Range<Long>>> timeScales) {
            track.timeScales = timeScales;
            return this;
        }

        public Builder setMute(boolean mute) {
            track.mute = mute;
            return this;
        }

        public Builder setPitchChange(boolean pitchChange) {
            track.pitchChange = pitchChange;
            return this;
        }

        public ExportTrack build() {
            return track;
        }
    }
}
