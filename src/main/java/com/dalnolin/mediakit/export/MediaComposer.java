/*
 * Runs media export jobs on a background thread: merging the first input with a second URI,
 * re-encoding one video, trimming, transforming, or composing all inputs (images and videos) into
 * one output. Callers set inputs, listener, output path or descriptor and encode mode through the
 * chained setters, then call a starter method, which submits the matching run method to a new
 * single-thread executor. Each run method holds the composer's monitor, stores its worker task in
 * currentTask so cancel() can reach it, and ends with onCompleted, onCanceled or, through
 * notifyFailed, onFailed. The image path turns each item's filter config map into an ExportTrack
 * and derives one shared output size and bitrate before calling composeTracks.
 */
package com.dalnolin.mediakit.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.EncodeMode;
import com.dalnolin.mediakit.audio.AudioClipSource;
import com.dalnolin.mediakit.decode.ClipSource;
import com.dalnolin.mediakit.filter.FilterChain;
import com.dalnolin.mediakit.filter.FilterConfigs;
import com.dalnolin.mediakit.filter.FilterConfigs.Background;
import com.dalnolin.mediakit.filter.FilterConfigs.CanvasCrop;
import com.dalnolin.mediakit.filter.FilterConfigs.ClipRange;
import com.dalnolin.mediakit.filter.FilterConfigs.ColorConfig;
import com.dalnolin.mediakit.filter.FilterConfigs.CropSize;
import com.dalnolin.mediakit.filter.FilterConfigs.Decoration;
import com.dalnolin.mediakit.filter.FilterConfigs.FloatValue;
import com.dalnolin.mediakit.filter.FilterConfigs.MosaicConfig;
import com.dalnolin.mediakit.filter.FilterConfigs.MusicConfig;
import com.dalnolin.mediakit.filter.FilterConfigs.TextConfig;
import com.dalnolin.mediakit.filter.FilterConfigs.TimeScaleConfig;
import com.dalnolin.mediakit.filter.FilterConfigs.TransformConfig;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.merge.SourceComposer;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.source.ErrorHandler;
import com.dalnolin.mediakit.source.MediaSource;
import com.dalnolin.mediakit.text.TextTrack;
import com.dalnolin.mediakit.util2.MediaUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaComposer {
    public static final String TAG = "h";

    /**
     * Stored by setInputs. Every run method except the merge path reads it, so setInputs must be
     * called before a starter method.
     */
    public Context context;

    /**
     * setInputs replaces the contents of this list. The merge, video, trim and transform jobs read
     * only the first element. The image job walks every element. With an empty list those four
     * jobs do nothing and fire no callback.
     */
    public List<GlMediaItem> mediaItems = new ArrayList<>();
    /**
     * May be null. Every callback site checks it, so a composer with no listener still runs its
     * job but reports nothing.
     */
    public Listener listener;
    /**
     * Passed together with outputPath to the encode, trim, composeTracks and transform calls. The
     * merge job passes only outputPath.
     */
    public FileDescriptor fileDescriptor;
    //compose config
    public String outputPath;
    /**
     * Its getValue() is logged and, in the image job, passed to MediaUtils.getEncodeSize to pick
     * the output size.
     */
    public EncodeMode encodeMode = EncodeMode.AUTO;

    //internel variable
    public ExecutorService executor; //for internel compose task
    /**
     * Volatile because a worker thread assigns it and cancel() reads it from the caller's thread.
     * It is reset to null only after a job returns normally.
     */
    public volatile ComposeTask currentTask;

    /**
     * Every run method replaces a null logger with a DefaultLogger before using it.
     */
    public Logger logger;
    /**
     * If still null when the image job encodes, it becomes EGL14.EGL_NO_CONTEXT before being
     * passed to composeTracks.
     */
    public EGLContext eglContext;

    /**
     * Handed to every MediaSource the jobs create, so errors raised by a source go to the
     * listener's onFailed and shut down the executor, as notifyFailed does.
     */
    public ErrorHandler errorHandler = this::notifyFailed;

    public MediaComposer() {
        this(new DefaultLogger());
    }

    /**
     * Passing null is allowed in practice because each run method falls back to a DefaultLogger.
     */
    public MediaComposer(@NonNull Logger logger) {
        this.logger = logger;
    }

    /**
     * Identical to the other report*Progress methods: it forwards the value to the listener
     * unchanged, or drops it when no listener is set.
     */
    private void reportImageProgress(final double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * Merges the first input's URI with the given URI into outputPath through a SourceComposer. It
     * holds the composer's monitor for the whole call, so a second job started meanwhile waits
     * until this one returns.
     */
    private void runComposeFromUri(Uri uri) {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }
            try {
                if (mediaItems.size() > 0) {
                    GlMediaItem item = mediaItems.get(0);
                    currentTask = new SourceComposer(item.getMediaUri(), uri);
                    currentTask.setProgressListener(this::reportMergeProgress);
                    // mergeTo runs on this worker thread. The cancel check below is read only
                    // after it returns, so a cancel() during the merge yields onCanceled instead
                    // of onCompleted.
                    currentTask.mergeTo(outputPath);
                    if (listener != null) {
                        if (currentTask.isCanceled()) {
                            listener.onCanceled();
                        } else {
                            listener.onCompleted();
                        }
                    }
                    currentTask = null;
                }
            } catch (Exception e) {
                // Both branches fail the job the same way and differ only in the log message. A
                // MediaCodec.CodecException gets the hint about width, height, bitrate and format.
                if (e instanceof MediaCodec.CodecException) {
                    logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                    notifyFailed(e);
                } else {
                    logger.error(TAG, "Unable to compose the engine", e);
                    notifyFailed(e);
                }
            }
        }
    }

    /**
     * Re-encodes the first input. It reads the input's width and height, derives the output size
     * and bitrate from them, and encodes into the descriptor or path.
     */
    private void runComposeVideo() {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }
            try {
                if (mediaItems.size() > 0) {
                    GlMediaItem item = mediaItems.get(0);
                    MediaSource source = new MediaSource(item.getMediaUri(), context, logger, errorHandler);
                    Size resolution = MediaUtils.getVideoResolution(context, source.getUri());
                    // When the resolution cannot be read, the job ends silently, with no callback
                    // and without touching currentTask.
                    if (resolution != null) {
                        logger.debug(TAG, "Input resolution = " + resolution.getWidth() + " x " + resolution.getHeight() + ", " + encodeMode.getValue());
                        // The output size comes from MediaUtils.getOutputSize on the input size.
                        // The bitrate passed to encode is computed from that output size, not from
                        // the input size.
                        Size encodeResolution = MediaUtils.getOutputSize(resolution);
                        logger.debug(TAG, "Output resolution = " + encodeResolution.getWidth() + " x " + encodeResolution.getHeight() + ", " + encodeMode.getValue());
                        currentTask = new VideoComposer(context, item.getMediaUri(), logger);
                        // Progress goes through reportVideoProgress, which forwards the value
                        // unchanged to the listener.
                        currentTask.setProgressListener(progress -> reportVideoProgress(progress));
                        currentTask.encode(this.fileDescriptor,
                                outputPath,
                                encodeMode,
                                encodeResolution,
                                MediaUtils.getBitrate(encodeResolution.getWidth(), encodeResolution.getHeight()));
                        if (listener != null) {
                            if (currentTask.isCanceled()) {
                                listener.onCanceled();
                            } else {
                                listener.onCompleted();
                            }
                        }
                        currentTask = null;
                    }
                }
            } catch (Exception e) {
                if (e instanceof MediaCodec.CodecException) {
                    logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                    notifyFailed(e);
                } else {
                    logger.error(TAG, "Unable to compose the engine", e);
                    notifyFailed(e);
                }
            }
        }
    }

    private void reportVideoProgress(final double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * Trims the first input with a TrimComposer. endTime is passed through unchanged from trimTo.
     * Success, cancel and error are handled as in the other single-input jobs.
     */
    private void runTrim(long endTime) {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }
            try {
                if (mediaItems.size() > 0) {
                    GlMediaItem item = mediaItems.get(0);
                    currentTask = new TrimComposer(context, item.getMediaUri(), logger);
                    currentTask.setProgressListener(progress -> reportTrimProgress(progress));
                    currentTask.trim(fileDescriptor, outputPath, encodeMode, endTime);
                    if (listener != null) {
                        if (currentTask.isCanceled()) {
                            listener.onCanceled();
                        } else {
                            listener.onCompleted();
                        }
                    }
                    currentTask = null;
                }
            } catch (Exception e) {
                if (e instanceof MediaCodec.CodecException) {
                    logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                    notifyFailed(e);
                } else {
                    logger.error(TAG, "Unable to compose the engine", e);
                    notifyFailed(e);
                }
            }
        }
    }

    /**
     * Builds one ExportTrack per input and chooses a shared output size from the items' own sizes,
     * their compress, crop and rotation configs, and any canvas ratio. It then encodes everything
     * with a single ImageComposer call.
     */
    private void runComposeImages() {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }
            // The task is created before the per-item setup, so cancel() can already reach it
            // while the tracks are being built.
            currentTask = new ImageComposer(context, logger);
            currentTask.setProgressListener(progress -> reportImageProgress(progress));
            try {
                List<ExportTrack> exportTracks = new ArrayList<>();
                Size maxResolution = null;
                // Negative means "not chosen". The last item that has an EDITOR_COMPRESS config
                // sets it. Otherwise it is computed from the final encode size.
                int encodeBitrate = -1;
                // Integer.MAX_VALUE marks "no canvas ratio seen". Any EDITOR_CANVAS value lowers
                // it, and only a lowered value changes the output size after the loop.
                float minCanvasRatio = Integer.MAX_VALUE;
                // Image items are not decoded from the image for extraction. Their extractors and
                // track URI point to "<mediaId>.mp4" in this directory, so that file must already
                // exist when this job runs.
                File videoCacheDir = new File(context.getExternalCacheDir() + "/image2video");

                for (GlMediaItem inputItem : mediaItems) {
                    MediaSource source = new MediaSource(inputItem.getMediaUri(), context, logger, errorHandler);
                    String type = MediaUtils.getMimeType(context, source.getUri());
                    Size resolution;
                    long duration;
                    // An image's size comes from decoding the file at the URI path. Its length is
                    // fixed at 2,000,000 us (2 s).
                    if (type.startsWith("image/")) {
                        Bitmap tmpBitmap = BitmapFactory.decodeFile(source.getUri().getPath());
                        resolution = new Size(tmpBitmap.getWidth(), tmpBitmap.getHeight());
                        duration = 2000 * 1000L;
                    } else {    // video
                        resolution = MediaUtils.getVideoResolution(context, source.getUri());
                        int rotation = MediaUtils.getRotation(context, source.getUri());
                        Log.d("devlog3333", "#################### resolution: " + resolution + ", " + rotation);

                        // Swapping the dimensions turns the stored size into the displayed size.
                        // For example, a 1920x1080 stream with rotation 90 counts as 1080x1920.
                        if (rotation == 90 || rotation == 270) {
                            resolution = new Size(resolution.getHeight(), resolution.getWidth());
                        }

                        // Durations in this loop are in microseconds. getDurationMs returns
                        // milliseconds, so 10,000 ms becomes 10,000,000 us.
                        duration = 1000L * MediaUtils.getDurationMs(context, source.getUri());
                    }
                    // The first item seeds the baseline. Later items compare against the previous
                    // item's chosen size, because maxResolution is overwritten at the end of each
                    // pass.
                    if (maxResolution == null) {
                        maxResolution = resolution;
                    }

                    // 宽高比取替换前的基准分辨率
                    float maxRatio = maxResolution.getWidth() * 1.0F / maxResolution.getHeight();
                    // A narrower item replaces the baseline. For example, baseline 1920x1080
                    // (ratio 1.78) and item 1080x1920 (ratio 0.5625) give baseline 1080x1920.
                    // maxRatio keeps the value from before the swap and is reused by the
                    // comparisons below.
                    if (maxRatio > resolution.getWidth() * 1.0F / resolution.getHeight()) {
                        maxResolution = resolution;
                    }

                    GlFilterConfig config = inputItem.getConfig();
                    Map<GlFilterType, FilterConfigs> filterConfigs = config.getConfigs();
                    ExportTrack.Builder builder = new ExportTrack.Builder();
                    // Two extractors are opened on the same source so the video and audio tracks
                    // can be read independently. Image items open the cached .mp4 instead.
                    MediaExtractor videoExtractor = new MediaExtractor();
                    videoExtractor.setDataSource(context, type.startsWith("image/") ? Uri.parse(videoCacheDir + File.separator + inputItem.getMediaId() + ".mp4") : source.getUri(), null);

                    MediaExtractor audioExtractor = new MediaExtractor();
                    audioExtractor.setDataSource(context, type.startsWith("image/") ? Uri.parse(videoCacheDir + File.separator + inputItem.getMediaId() + ".mp4") : source.getUri(), null);
                    builder.setMediaId(inputItem.getMediaId())
                            .setUri(type.startsWith("image/") ? Uri.parse(videoCacheDir + File.separator + inputItem.getMediaId() + ".mp4") : source.getUri())
                            .setVideoExtractor(videoExtractor)
                            .setAudioExtractor(audioExtractor)
                            .setFilterChain(new FilterChain(context.getResources(), config))
                            .setResolution(resolution)
                            .setDuration(duration);
                    // Images always use scale 1.0. Videos take the scale MediaUtils reports for
                    // the source.
                    builder.setSourceScale(type.startsWith("image/") ? 1.0f : MediaUtils.getSourceScale(context, source.getUri()));
                    builder.setCacheDir(context.getExternalCacheDir().getPath());

                    Size resize = null;
                    // With two or more inputs, the compress size is kept only if its width/height
                    // ratio is below maxRatio; otherwise the baseline size is used. With one input
                    // the compress size is used as given. Its bitrate always replaces
                    // encodeBitrate.
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_COMPRESS)) {
                        CropSize cropSize = (CropSize) filterConfigs.get(GlFilterType.EDITOR_COMPRESS);
                        resize = new Size(cropSize.getWidth(), cropSize.getHeight());
                        if (mediaItems.size() >= 2) {
                            if (!(resize.getWidth() * 1.0F / resize.getHeight() < maxRatio)) {
                                resize = maxResolution;
                            }
                        }
                        encodeBitrate = cropSize.getBitrate();
                    }
                    if (resize == null) {
                        resize = maxResolution;
                    }

                    Size canvasCropSize = null;
                    // A canvas crop overrides the size chosen so far. With one input it always
                    // does; with several inputs only when the crop is narrower than maxRatio.
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_CROP)) {
                        CanvasCrop canvasCrop = (CanvasCrop) filterConfigs.get(GlFilterType.EDITOR_CROP);
                        canvasCropSize = new Size(canvasCrop.getWidth(), canvasCrop.getHeight());
                        if (mediaItems.size() >= 2) {
                            if (canvasCropSize.getWidth() * 1.0F / canvasCropSize.getHeight() < maxRatio) {
                                resize = canvasCropSize;
                            }
                        } else {
                            resize = canvasCropSize;
                        }
                    }

                    if (filterConfigs.containsKey(GlFilterType.EDITOR_CANVAS)) {
                        // The stored value is cast to float. Only the smallest canvas ratio across
                        // all items is kept.
                        if ((float) ((FloatValue) filterConfigs.get(GlFilterType.EDITOR_CANVAS)).getValue() < minCanvasRatio) {
                            minCanvasRatio = (float) ((FloatValue) filterConfigs.get(GlFilterType.EDITOR_CANVAS)).getValue();
                        }
                    }

                    if (filterConfigs.containsKey(GlFilterType.EDITOR_BACKGROUND)) {
                        Background background = (Background) filterConfigs.get(GlFilterType.EDITOR_BACKGROUND);
                        builder.setBackground(Pair.create(background.getBitmap(), background.getValue()));
                    }

                    if (filterConfigs.containsKey(GlFilterType.EDITOR_DECORATION)) {
                        Decoration decoration = (Decoration) filterConfigs.get(GlFilterType.EDITOR_DECORATION);
                        builder.setDecoration(decoration.getValue());
                    }

                    long clipStartUs = 0L;
                    // The clip window is clamped to [0, duration]. For example, a 10 s item
                    // clipped 2000–15000 ms gets a range of 2,000,000–10,000,000 us and a track
                    // duration of 8,000,000 us. From here on, duration holds the clip end, so all
                    // later timing clamps use the window [clipStartUs, duration].
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_CLIP)) {
                        ClipRange clipRange = (ClipRange) filterConfigs.get(GlFilterType.EDITOR_CLIP);
                        clipStartUs = Math.max(clipRange.getStartMs() * 1000L, 0);
                        long clipEndUs = Math.min(clipRange.getEndMs() * 1000L, duration);

                        builder.setClipRange(clipStartUs, clipEndUs);
                        builder.setDuration(clipEndUs - clipStartUs);
                        duration = clipEndUs;
                    } else {
                        builder.setClipRange(0, duration);
                    }

                    if (filterConfigs.containsKey(GlFilterType.EDITOR_ROTATE)) {
                        int rotation = (int) ((FloatValue) filterConfigs.get(GlFilterType.EDITOR_ROTATE)).getValue();
                        builder.setRotation(rotation);

                        // A quarter-turn swaps the output size. With one input the swap is always
                        // made. With several, the swap is made only if the swapped size's ratio,
                        // resize height over width, is below maxRatio: 1920x1080 against maxRatio
                        // 1.0 becomes 1080x1920 because 0.5625 < 1.0.
                        if (rotation == 90 || rotation == 270) {
                            if (mediaItems.size() >= 2) {
                                if (resize.getHeight() * 1.0F / resize.getWidth() < maxRatio) {
                                    resize = new Size(resize.getHeight(), resize.getWidth());
                                }
                            } else {
                                resize = new Size(resize.getHeight(), resize.getWidth());
                            }
                        }
                    }

                    if (filterConfigs.containsKey(GlFilterType.EDITOR_MOSAIC)) {
                        MosaicConfig mosaicConfig = (MosaicConfig) filterConfigs.get(GlFilterType.EDITOR_MOSAIC);

                        List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaicList = new ArrayList<>();
                        for (MosaicItem item : mosaicConfig.getItems()) {
                            GlFilterType mosaicType = item.getType();
                            List<Path> paths = item.getPaths();
                            //比较视频始终时间
                            long startUs = Math.min(Math.max(item.getStartPositionMs() * 1000L, clipStartUs), duration);
                            // A negative end position means the overlay runs to the clip end; an
                            // end before the clip start is clamped to it, like the start.
                            long endUs = item.getEndPositionMs() < 0 ? duration : item.getEndPositionMs() * 1000L;
                            endUs = Math.min(Math.max(endUs, clipStartUs), duration);
                            // Each entry pairs the mosaic type with its paths and active time
                            // range. Items whose start and end clamp to the same value get an
                            // empty range.
                            mosaicList.add(Pair.create(mosaicType, Pair.create(paths, Range.create(startUs, endUs))));
                        }

                        builder.setMosaics(mosaicList);
                    }

                    //颜色调整
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_COLOR)) {
                        ColorConfig colorConfig = (ColorConfig) filterConfigs.get(GlFilterType.EDITOR_COLOR);
                        // When no color config exists, all nine adjustments are passed as 0, so
                        // every track gets explicit values.
                        builder.setColorAdjustments(colorConfig.getBrightness(), colorConfig.getContrast(), colorConfig.getSaturation(),
                                colorConfig.getExposure(), colorConfig.getHighlights(), colorConfig.getShadows(),
                                colorConfig.getTemperature(), colorConfig.getTint(), colorConfig.getSharpness());
                    } else {
                        builder.setColorAdjustments(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
                    }
                    //视频位移、旋转缩放
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_TRANSFORM)) {
                        TransformConfig transformConfig = (TransformConfig) filterConfigs.get(GlFilterType.EDITOR_TRANSFORM);
                        // When no transform config exists, all five values, scales included, are
                        // passed as 0.
                        builder.setTransform(transformConfig.getTranslateX(), transformConfig.getTranslateY(), transformConfig.getScaleX(), transformConfig.getScaleY(), transformConfig.getRotation());
                    } else {
                        builder.setTransform(0f, 0f, 0f, 0f, 0f);
                    }
                    // An audio track list is built when either a music or a video config exists.
                    // Its first entry is always this input's own audio, marked primary and trimmed
                    // to the clip window.
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_MUSIC) || filterConfigs.containsKey(GlFilterType.EDITOR_VIDEO)) {
                        MusicConfig musicConfig = (MusicConfig) filterConfigs.get(GlFilterType.EDITOR_MUSIC);
                        MusicConfig videoConfig = (MusicConfig) filterConfigs.get(GlFilterType.EDITOR_VIDEO);
                        List<AudioClipSource> audioTrackList = new ArrayList<>();

                        //录制音轨 & 背景音乐音量 & 录制音轨调节
                        AudioClipSource.Builder primaryBuilder = new AudioClipSource.Builder();
                        // Volume priority: the music config's volume, then the video config's
                        // volume, then 1.0 when neither exists.
                        float volume = 1.0f;
                        if (musicConfig != null) {
                            volume = musicConfig.getVolume();  //背景音量
                        } else if (videoConfig != null) {
                            volume = videoConfig.getVolume();  //录制音量
                        }
                        primaryBuilder.setUri(inputItem.getMediaUri())
                                .setVolume(volume)
                                .setPrimary(true)
                                .setTrimStartUs(clipStartUs)
                                .setTrimEndUs(duration);
                        audioTrackList.add(primaryBuilder.build());

                        List<MediaItem> audios = new ArrayList<>();
                        // Music items are added before video items, so extra audio tracks keep
                        // that order after the primary track.
                        audios.addAll(musicConfig != null ? musicConfig.getItems() : Collections.emptyList());
                        audios.addAll(videoConfig != null ? videoConfig.getItems() : Collections.emptyList());

                        for (MediaItem audioItem : audios) {
                            // Each extra audio item is trimmed within its own length. For example,
                            // with itemDurationUs 10,000,000 us, a trim end of -1 ms means the full 10
                            // s, and a start of -5 ms is clamped to 0. Its placement on the
                            // timeline is clamped into the clip window.
                            long itemDurationUs = 1000L * MediaUtils.getDurationMs(context, audioItem.getUri());

                            AudioClipSource.Builder audioBuilder = new AudioClipSource.Builder();
                            // Timeline placement is clamped into the clip window. With duration
                            // 10,000,000 us, an end position of -1 ms or of 12,000 ms both become
                            // 10,000,000 us, and a start of 0 on a clip starting at 2 s becomes
                            // 2,000,000 us.
                            audioBuilder.setUri(audioItem.getUri())
                                    .setVolume(audioItem.getVolume())
                                    .setLoop(audioItem.isLoop())
                                    .setPrimary(false)
                                    .setTrimStartUs(Math.min(Math.max(audioItem.getTrimStartMs() * 1000L, 0), itemDurationUs))
                                    .setTrimEndUs(Math.min(audioItem.getTrimEndMs() < 0 ? itemDurationUs : audioItem.getTrimEndMs() * 1000L, itemDurationUs))
                                    .setStartPositionUs(Math.min(Math.max(audioItem.getStartPositionMs() * 1000L, clipStartUs), duration))
                                    .setEndPositionUs(Math.min(audioItem.getEndPositionMs() < 0 ? duration : audioItem.getEndPositionMs() * 1000L, duration));
                            audioTrackList.add(audioBuilder.build());
                        }

                        builder.setAudioTracks(audioTrackList);
                    }
                    //视频拼接
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_VIDEO)) {
                        // The video tracks start with this input as the primary clip, trimmed to
                        // the clip window. Each item of the video config follows as an overlay.
                        MusicConfig videoConfig = (MusicConfig) filterConfigs.get(GlFilterType.EDITOR_VIDEO);
                        List<ClipSource> videoTracks = new ArrayList<>();
                        //主轨道视频，与子轨道视频一起 loop
                        ClipSource.Builder primaryBuilder = new ClipSource.Builder()
                                .setUri(inputItem.getMediaUri())
                                .setPrimary(true)
                                .setTrimStartUs(clipStartUs)
                                .setTrimEndUs(duration);
                        videoTracks.add(primaryBuilder.build());

                        //标志位主轨、子轨，用来处理loop
                        boolean isPrimary = false;
                        //素材位移矩阵transform[]={transX, transY, scaleX, scaleY, rotation}
                        for (MediaItem mediaItem : videoConfig.getItems()) {
                            long itemDurationUs = 1000L * MediaUtils.getDurationMs(context, mediaItem.getUri());
                            // Indexes 0 through 4 are read, so each item's transform array needs
                            // at least five entries.
                            float[] transform = mediaItem.getTransform();
                            // Trim and placement use the same clamps as the extra audio items. The
                            // trim stays within the item's own length, and placement stays within
                            // the clip window.
                            ClipSource.Builder videoBuilder = new ClipSource.Builder()
                                    .setUri(mediaItem.getUri())
                                    .setLoop(mediaItem.isLoop())
                                    .setPrimary(isPrimary)
                                    .setTrimStartUs(Math.min(Math.max(mediaItem.getTrimStartMs() * 1000L, 0), itemDurationUs))
                                    .setTrimEndUs(Math.min(mediaItem.getTrimEndMs() < 0 ? itemDurationUs : mediaItem.getTrimEndMs() * 1000L, itemDurationUs))
                                    .setStartPositionUs(Math.min(Math.max(mediaItem.getStartPositionMs() * 1000L, clipStartUs), duration))
                                    .setEndPositionUs(Math.min(mediaItem.getEndPositionMs() < 0 ? duration : mediaItem.getEndPositionMs() * 1000L, duration))
                                    .setTransform(transform[0], transform[1], transform[2], transform[3], transform[4]);
                            videoTracks.add(videoBuilder.build());
                        }
                        builder.setVideoTracks(videoTracks);
                    }

                    //文字
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_TEXT)) {
                        // Text follows the same pattern as video: a primary entry for this input
                        // over the clip window, then one non-primary track per text item with its
                        // style, animation and transform copied over.
                        TextConfig textConfig = (TextConfig) filterConfigs.get(GlFilterType.EDITOR_TEXT);
                        List<TextTrack> textTracks = new ArrayList<>();
                        TextTrack.Builder primaryBuilder = new TextTrack.Builder()
                                .setUri(inputItem.getMediaUri())
                                .setPrimary(true)
                                .setTrimStartUs(clipStartUs)
                                .setTrimEndUs(duration);
                        textTracks.add(primaryBuilder.build());

                        for (TextItem textItem : textConfig.getItems()) {
                            float[] transform = textItem.getTransform();
                            TextTrack.Builder textBuilder = new TextTrack.Builder()
                                    .setRatioToScreen(textItem.isRatioToScreen())
                                    .setSize(textItem.getSize())
                                    .setColor(textItem.getColor())
                                    .setTypeface(textItem.getTypeface())
                                    .setTypefaceName(textItem.getTypefaceName())
                                    .setText(textItem.getText())
                                    .setHasShadow(textItem.isHasShadow())
                                    .setShadowColor(textItem.getShadowColor())
                                    .setShadowRadius(textItem.getShadowRadius())
                                    .setAnimation(textItem.getAnimation())
                                    .setAnimationDurationMs(textItem.getAnimationDurationMs())
                                    .setHasStroke(textItem.isHasStroke())
                                    .setStrokeColor(textItem.getStrokeColor())
                                    .setStrokeWidth(textItem.getStrokeWidth())
                                    .setHasBgColor(textItem.isHasBgColor())
                                    .setBgColor(textItem.getBgColor())
                                    .setSpacePadding(textItem.getSpacePadding())
                                    .setStartPositionUs(Math.min(Math.max(textItem.getStartPositionMs() * 1000L, clipStartUs), duration))
                                    .setEndPositionUs(Math.min(textItem.getEndPositionMs() < 0 ? duration : textItem.getEndPositionMs() * 1000L, duration))
                                    .setLoop(textItem.isLoop())
                                    .setTransform(transform[0], transform[1], transform[2], transform[3], transform[4])
                                    .setPrimary(false);

                            textTracks.add(textBuilder.build());
                        }

                        builder.setTextTracks(textTracks);
                    }

                    if (filterConfigs.containsKey(GlFilterType.EDITOR_FLIP_VERTICAL)) {
                        // The FloatValue holder carries a boolean here, unboxed by the cast. A
                        // value of another type throws ClassCastException, which the catch below
                        // reports through notifyFailed.
                        FloatValue flipVValue = (FloatValue) filterConfigs.get(GlFilterType.EDITOR_FLIP_VERTICAL);
                        builder.setFlipVertical((boolean) flipVValue.getValue());
                    }

                    if (filterConfigs.containsKey(GlFilterType.EDITOR_FLIP_HORIZONTAL)) {
                        FloatValue flipHValue = (FloatValue) filterConfigs.get(GlFilterType.EDITOR_FLIP_HORIZONTAL);
                        builder.setFlipHorizontal((boolean) flipHValue.getValue());
                    }

                    //time scale
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_TIMESCALE)) {
                        TimeScaleConfig timeScaleConfig = (TimeScaleConfig) filterConfigs.get(GlFilterType.EDITOR_TIMESCALE);

                        List<Pair<Float, Range<Long>>> timeScales = new ArrayList<>();
                        for (ScaleItem item : timeScaleConfig.getItems()) {
                            float timeScale = Math.min(Math.max(item.getTimeScale(), 0.125F), 8F);
                            long startUs = Math.min(Math.max(item.getStartPositionMs() * 1000L, clipStartUs), duration);
                            long endUs = item.getEndPositionMs() < 0 ? duration : item.getEndPositionMs() * 1000L;
                            endUs = Math.min(Math.max(endUs, clipStartUs), duration);
                            timeScales.add(Pair.create(timeScale, Range.create(startUs, endUs)));
                        }
                        builder.setTimeScales(timeScales);
                    }

                    // Mute and pitch change use the same boolean-in-FloatValue convention as the
                    // flip flags.
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_MUTE)) {
                        FloatValue muteValue = (FloatValue) filterConfigs.get(GlFilterType.EDITOR_MUTE);
                        builder.setMute((boolean) muteValue.getValue());
                    }
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_PITCH_CHANGE)) {
                        FloatValue pitchChangeValue = (FloatValue) filterConfigs.get(GlFilterType.EDITOR_PITCH_CHANGE);
                        builder.setPitchChange((boolean) pitchChangeValue.getValue());
                    }

                    exportTracks.add(builder.build());
                    // This item's chosen size becomes the baseline that the next item's ratio
                    // comparisons start from. After the last item it is the output size, unless a
                    // canvas ratio overrides it.
                    maxResolution = resize;
                }

                // A canvas ratio replaces the computed size with a fixed long side of 1920. A
                // ratio of 2 gives 1920x960. A ratio of 0.5625 gives 1080x1920. A ratio of exactly
                // 1 takes the else branch and gives 1920x1920.
                if (minCanvasRatio < Integer.MAX_VALUE) {
                    //以最大分辨率为基准，调整画布比例
                    if (minCanvasRatio > 1) {   //横屏画布
                        Size size = new Size(1920, 1080);
                        maxResolution = new Size(size.getWidth(), (int) (size.getWidth() / minCanvasRatio));
                    } else {    //竖屏画布
                        Size size = new Size(1080, 1920);
                        maxResolution = new Size((int) (size.getHeight() * minCanvasRatio), size.getHeight());
                    }
                }

                // This is null only when the input list was empty, because any completed pass
                // leaves a non-null size. The job fails with UnsupportedOperationException and
                // returns before the completion callbacks.
                if (maxResolution == null) {
                    notifyFailed(new UnsupportedOperationException("Source file type unsupported!"));
                    return;
                }

                logger.debug(TAG, "Input resolution = " + maxResolution.getWidth() + " x " + maxResolution.getHeight() + ", " + encodeMode.getValue());
                // The final encode size depends on the encode mode value as well as the chosen
                // width and height.
                Size encodeResolution = MediaUtils.getEncodeSize(encodeMode.getValue(), maxResolution.getWidth(), maxResolution.getHeight());
                logger.debug(TAG, "Output resolution = " + encodeResolution.getWidth() + " x " + encodeResolution.getHeight() + ", " + encodeMode.getValue());
                // EGL_NO_CONTEXT means the encoder gets no shared GL context.
                if (eglContext == null) {
                    eglContext = EGL14.EGL_NO_CONTEXT;
                }

                // Without a compress bitrate, the bitrate is derived from the final encode size,
                // not from any input's size.
                if (encodeBitrate < 0) {
                    encodeBitrate = MediaUtils.getBitrate(encodeResolution.getWidth(), encodeResolution.getHeight());
                }

                // The tracks, output target, size, bitrate and GL context all go into this one
                // call. Cancel state is read only after it returns.
                currentTask.composeTracks(exportTracks,
                        this.fileDescriptor,
                        outputPath,
                        encodeMode,
                        encodeResolution,
                        encodeBitrate,
                        eglContext);

            } catch (Exception e) {
                // Unlike the other jobs, this catch returns at once, so a failed compose never
                // reaches the completion callbacks below.
                if (e instanceof MediaCodec.CodecException) {
                    logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                    notifyFailed(e);
                    return;
                } else {
                    logger.error(TAG, "Unable to compose the engine", e);
                    notifyFailed(e);
                    return;
                }
            }

            if (listener != null) {
                // A cancel during composeTracks is reported as onCanceled. Otherwise the job
                // counts as completed.
                if (currentTask.isCanceled()) {
                    listener.onCanceled();
                } else {
                    listener.onCompleted();
                }
            }
            currentTask = null;
        }
    }


    private void reportTransformProgress(final double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * Runs a TransformComposer on the first input into the descriptor or path, with the same
     * completion and error handling as the other single-input jobs.
     */
    private void runTransform() {
        synchronized (this) {
            if (logger == null) {
                logger = new DefaultLogger();
            }
            try {
                if (mediaItems.size() > 0) {
                    GlMediaItem item = mediaItems.get(0);
                    currentTask = new TransformComposer(context, item.getMediaUri(), logger);
                    currentTask.setProgressListener(progress -> reportTransformProgress(progress));
                    currentTask.transform(fileDescriptor, outputPath);
                    if (listener != null) {
                        if (currentTask.isCanceled()) {
                            listener.onCanceled();
                        } else {
                            listener.onCompleted();
                        }
                    }
                    currentTask = null;
                }
            } catch (Exception e) {
                if (e instanceof MediaCodec.CodecException) {
                    logger.error(TAG, "This devicel cannot codec with that setting. Check width, height, bitrate and video format.", e);
                    notifyFailed(e);
                } else {
                    logger.error(TAG, "Unable to compose the engine", e);
                    notifyFailed(e);
                }
            }
        }
    }

    private void reportMergeProgress(final double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private void reportTrimProgress(final double progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * Returns at once. The trim runs on a new single-thread executor that is not kept, so each
     * call starts its own thread, and runs wait on one another through the composer's monitor.
     */
    public MediaComposer trimTo(long time) {
        Executors.newSingleThreadExecutor().execute(() -> runTrim(time));
        return this;
    }

    /**
     * The given list's elements are copied into this composer's own list. Later changes to the
     * caller's list do not affect a job that is queued or running.
     */
    public MediaComposer setInputs(@NonNull Context context, @NonNull List<GlMediaItem> mediaItems) {
        this.context = context;
        this.mediaItems.clear();
        this.mediaItems.addAll(mediaItems);
        return this;
    }

    public MediaComposer setListener(@NonNull Listener listener) {
        this.listener = listener;
        return this;
    }

    public MediaComposer setEncodeMode(@NonNull EncodeMode encodeMode) {
        this.encodeMode = encodeMode;
        return this;
    }

    public MediaComposer setOutputDescriptor(@NonNull final FileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
        return this;
    }


    public MediaComposer setOutputPath(@NonNull String path) {
        this.outputPath = path;
        return this;
    }

    /**
     * Reaches only the task currently stored. Called before a queued job has created its task, or
     * after the task was cleared, it does nothing.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    /**
     * Public and final because errorHandler refers to it. Besides calling onFailed, it shuts down
     * the executor field when one is set.
     */
    public final void notifyFailed(final Exception exception) {
        if (listener != null) {
            listener.onFailed(exception);
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * The run methods call these callbacks on their worker thread, not on the thread that started
     * the job.
     */
    public interface Listener {

        void onProgress(double progress);

        void onFailed(Exception exception);

        void onCanceled();

        void onCompleted();
    }

    /**
     * 拼接，合并两个uri为一个文件
     */
    public MediaComposer composeFromUri(Uri uri) {
        // Returns at once. The merge runs on a new single-thread executor, so results arrive
        // through the listener.
        Executors.newSingleThreadExecutor().execute(() -> runComposeFromUri(uri));
        return this;
    }

    /**
     * 视频编码
     */
    public MediaComposer composeVideo() {
        // Returns at once. Re-encoding the first input runs in the background, and results arrive
        // through the listener.
        Executors.newSingleThreadExecutor().execute(() -> runComposeVideo());
        return this;
    }

    /**
     * 图片编码
     */
    public MediaComposer composeImages() {
        // Returns at once. The multi-track composition runs in the background, and results arrive
        // through the listener.
        Executors.newSingleThreadExecutor().execute(() -> runComposeImages());
        return this;
    }


    public MediaComposer transform() {
        // Returns at once. The transform of the first input runs on a new single-thread executor,
        // and results arrive through the listener.
        Executors.newSingleThreadExecutor().execute(() -> runTransform());
        return this;
    }

}
