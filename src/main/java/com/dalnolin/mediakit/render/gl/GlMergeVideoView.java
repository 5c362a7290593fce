/*
 * A GLSurfaceView that previews an ordered list of media items as one merged timeline. Images are
 * first converted into short cached videos, so every item plays as video through a single
 * ExoPlayer whose output surface is a MergeSurface drawn on the GL thread with that item's
 * filters. Per-item state lives in four maps keyed by media id (item, clip window, size, aspect),
 * and addMediaSource sorts the item map so headers come first and tailers last, matching the
 * player's list. The inner renderer listens to the player and draws on demand through a handshake
 * on frameAvailable. A caller sets the flag, requests a render and waits up to a timeout, while
 * onDrawFrame draws, clears the flag and wakes it. The startup order is: the GL surface is
 * created, then openVideo runs, then reopenVideo runs on the GL thread, which posts restartPlayer
 * to the main thread.
 */
package com.dalnolin.mediakit.render.gl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.audio.AudioClipSource;
import com.dalnolin.mediakit.audio.AudioPlayer;
import com.dalnolin.mediakit.decode.ClipSource;
import com.dalnolin.mediakit.decode.VideoTrackPlayer;
import com.dalnolin.mediakit.export.MergeSurface;
import com.dalnolin.mediakit.filter.BaseFilter;
import com.dalnolin.mediakit.filter.FilterChain;
import com.dalnolin.mediakit.filter.FilterConfigs;
import com.dalnolin.mediakit.layer.LayerView;
import com.dalnolin.mediakit.queue.FrameQueue;
import com.dalnolin.mediakit.queue.OnceQueue;
import com.dalnolin.mediakit.queue.TextureQueue;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.text.TextTrack;
import com.dalnolin.mediakit.transition.TransitionFilter;
import com.dalnolin.mediakit.util2.GlUtil;
import com.dalnolin.mediakit.util2.MediaUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlMergeVideoView extends GLSurfaceView {

    private static final String TAG = "GlMergeVideoView";

    /**
     * Length in milliseconds of the transition animation played between two items.
     */
    private static final int ANIMATION_DURATION = 2000;

    /**
     * Base period of the speed polling in tunningSpeed; it is divided by the current speed, so at
     * speed 2.0 the speed is rechecked every 100 ms.
     */
    public static final int DEFAULT_MIN_UPDATE_INTERVAL_MS = 200;

    public interface OnErrorListener {
        void onError(GlMergeVideoView player, int what);
    }

    public interface OnPreparedListener {
        void onPrepared(GlMergeVideoView player);
    }

    public interface OnCompletionListener {
        void onCompletion(GlMergeVideoView player);
    }

    public interface OnLoadedListener {
        void onLoadCompleted(GlMergeVideoView player, long loadId);

        void onLoadStarted(GlMergeVideoView player, long loadId);
    }

    private OnErrorListener onErrorListener;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnLoadedListener onLoadedListener;

    /**
     * Serves as the GL renderer and also as the player's event, analytics and frame-metadata
     * listener, so drawing and playback events share its state.
     */
    private VideoDecoderRenderer renderer;
    /**
     * Kept as one Runnable bound to tunningSpeed, so the same instance is re-posted with
     * postDelayed for as long as playback continues.
     */
    private Runnable tunningAction;
    /**
     * Created and released only on the GL thread, in initializeSurface and releaseSurface. It is
     * null between those calls, and most code paths check for that before using it.
     */
    private MergeSurface surface;
    /**
     * Receives every newly added item together with its size and the shared minimum aspect.
     */
    private FrameQueue frameQueue;
    /**
     * Receives an item again each time setFilter changes its config.
     */
    private OnceQueue onceQueue;
    /**
     * Produces still bitmaps of an item at a given position; they are drawn in place of decoded
     * video while paused.
     */
    private TextureQueue textureQueue;
    private AudioManager audioManager;

    private SimpleExoPlayer player;
    /**
     * Mixes the item's music and overlay audio. While it exists, the ExoPlayer is muted during
     * playback and this player plays the sound instead.
     */
    private AudioPlayer audioTrackPlayer;
    /**
     * Draws the overlay videos and text for the current item. While it exists, no stills are
     * requested and onDrawFrame draws through it instead of the decoded frame.
     */
    private VideoTrackPlayer videoTrackPlayer;

    /**
     * The first player's session id, reapplied to every later player so the id stays the same
     * across player restarts; 0 until a player has been built.
     */
    private int audioSession;

    private boolean surfaceCreated = false;
    /**
     * The play state the caller asked for, not the player's own state. It is reapplied to each new
     * player and after every seek and item switch.
     */
    private boolean playWhenReady = false;
    /**
     * True plays through the whole list. start(mediaId) and pause(mediaId) set it to false, and
     * then an item transition seeks back to curMediaId instead of moving on.
     */
    private boolean playMediaList = true;
    /**
     * Kept across player restarts, because releasePlayer saves the current player's volume here
     * before releasing it.
     */
    private float volume = 0f;

    /**
     * 0 means onMeasure leaves the measured size alone; any other value forces this
     * width-to-height ratio.
     */
    private float aspectRatio = 0.0f;
    private Map<String, GlMediaItem> mediaItemList = new LinkedHashMap<>();
    /**
     * For each media id, the (start, end) clip window in milliseconds of the media's own timeline,
     * not a start and a length.
     */
    private Map<String, Pair<Long, Long>> clippingList = new LinkedHashMap<>();
    private Map<String, Size> sizeList = new LinkedHashMap<>();
    /**
     * Display aspect for each item after crop, rotation and canvas are applied; a canvas aspect
     * overwrites every entry so all items share it.
     */
    private Map<String, Float> aspectList = new LinkedHashMap<>();

    /**
     * Id of the item being shown. Player item transitions update it, or it is set to the first key
     * when it is empty.
     */
    private String curMediaId;
    /**
     * Presentation time of the last frame reported by the player, passed on to every surface draw.
     */
    private long curPresentationTimeUs;
    private int audioFocusType = AudioManager.AUDIOFOCUS_GAIN;

    /**
     * Slot 0 holds the head frame of the next item and slot 1 the tail frame of the current item,
     * both used for the transition; -1 means no texture.
     */
    private int[] textures = new int[2];
    /**
     * The single still texture drawn while paused; -1 means none is loaded.
     */
    private int[] curTextures = new int[1];
    /**
     * Drives the transition progress from 0 to 1; an update listener added per transition paces it
     * to the GL draws.
     */
    private ValueAnimator valueAnimator;

    private MediaKit mediaKit;
    private File cacheDir;

    public GlMergeVideoView(Context context) {
        this(context, null);
    }

    /**
     * Builds the helpers, then configures GL before setRenderer, which GLSurfaceView requires. The
     * transition animator and the image cache directory are also prepared here.
     */
    public GlMergeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onceQueue = new OnceQueue(context);
        frameQueue = new FrameQueue(context);
        textureQueue = new TextureQueue(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // tunningAction is created before playback starts so tunningSpeed can always re-post the
        // same instance.
        tunningAction = this::tunningSpeed;
        renderer = new VideoDecoderRenderer();
        setEGLContextClientVersion(2);
        // Chooses an RGBA config with 8 bits per channel, a 16-bit depth buffer and no stencil,
        // for an OpenGL ES 2 context.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(renderer);
        // With render-when-dirty, frames are drawn only when requestRender is called, which is
        // what the frameAvailable handshake relies on.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        valueAnimator =
                ValueAnimator
                        .ofFloat(0f, 1f)
                        .setDuration(ANIMATION_DURATION);
        // The first quarter of the transition shows no progress.
        valueAnimator.setInterpolator(input -> {
            // Worked value: input 0.625 gives (0.625 - 0.25) / 0.75 = 0.5, so half the progress is
            // reached at 1250 ms of the 2000 ms run.
            if (input < 0.25f) {
                return 0;
            }
            return (input - 0.25f) / 0.75f;
        });
        valueAnimator.setCurrentPlayTime(0);
        // -1 marks both texture arrays as empty; onDrawFrame and the transition listener test for
        // it.
        Arrays.fill(textures, -1);
        Arrays.fill(curTextures, -1);
        mediaKit = MediaKit.instance(getContext());
        // Converted images are stored here as <mediaId>.mp4, and getMediaItem points the player at
        // the same path.
        cacheDir = new File(getContext().getExternalCacheDir() + "/image2video");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    /**
     * Rebuilds the surface settings and the side players for one item from its config. Nothing
     * happens unless the item, its config and the surface all exist. Each surface setting has an
     * else branch that resets it, so switching items never carries over the previous item's
     * settings. The audio and video side players are released and rebuilt on every call. Requires
     * entries for the id in sizeList and clippingList.
     */
    private void applyFilter(String mediaId) {
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            GlFilterConfig config = mediaItem.getConfig();
            if (surface != null && config != null) {
                Map<GlFilterType, FilterConfigs> filterConfigs = config.getConfigs();
                // The aspect starts from the stored source size. Crop replaces it, and a 90 or 270
                // degree rotation then inverts it: a 1920x1080 source gives 1.777, and rotated by
                // 90 gives 0.5625.
                float aspect = getWidth(mediaId) * 1.0f / getHeight(mediaId);
                surface.setInputSize(sizeList.get(mediaId));
                if (filterConfigs.containsKey(GlFilterType.EDITOR_CROP)) {
                    FilterConfigs.CanvasCrop cropConfig = (FilterConfigs.CanvasCrop) filterConfigs.get(GlFilterType.EDITOR_CROP);
                    aspect = cropConfig.getWidth() * 1.0f / cropConfig.getHeight();
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_ROTATE)) {
                    int rotation = (Integer) ((FilterConfigs.FloatValue) filterConfigs.get(GlFilterType.EDITOR_ROTATE)).getValue();
                    surface.setRotation(rotation);
                    if (rotation == 90 || rotation == 270) {
                        aspect = 1.0f / aspect;
                    }
                } else {
                    surface.setRotation(0);
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_CANVAS)) {
                    aspect = (Float) ((FilterConfigs.FloatValue) filterConfigs.get(GlFilterType.EDITOR_CANVAS)).getValue();
                    // A canvas aspect is spread over every stored item so all of them lay out with
                    // the same canvas, before the current item's own entry is written.
                    for (String id : aspectList.keySet()) {
                        aspectList.put(id, aspect);
                    }
                }
                aspectList.put(mediaId, aspect);
                if (filterConfigs.containsKey(GlFilterType.EDITOR_BACKGROUND)) {
                    FilterConfigs.Background backgroundConfig = (FilterConfigs.Background) filterConfigs.get(GlFilterType.EDITOR_BACKGROUND);
                    surface.setBackground(backgroundConfig.getBitmap(), backgroundConfig.getValue());
                } else {
                    surface.setBackground(null, -1);
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_DECORATION)) {
                    FilterConfigs.Decoration decorationConfig = (FilterConfigs.Decoration) filterConfigs.get(GlFilterType.EDITOR_DECORATION);
                    surface.setDecoration(decorationConfig.getValue());
                } else {
                    surface.setDecoration(null);
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_MOSAIC)) {
                    FilterConfigs.MosaicConfig mosaicConfig = (FilterConfigs.MosaicConfig) filterConfigs.get(GlFilterType.EDITOR_MOSAIC);
                    // Each entry pairs the mosaic type with its paths and a time range in
                    // microseconds. A negative end runs to the media's duration, so a start of
                    // 1500 ms with end -1 becomes 1_500_000 up to duration * 1000.
                    List mosaics = new ArrayList<>();
                    for (MosaicItem mosaicItem : mosaicConfig.getItems()) {
                        mosaics.add(Pair.create(mosaicItem.getType(),
                                Pair.create(mosaicItem.getPaths(),
                                        Range.create(mosaicItem.getStartPositionMs() * 1000L,
                                                mosaicItem.getEndPositionMs() < 0L
                                                        ? MediaUtils.getDurationMs(getContext(), mediaItem.getMediaUri()) * 1000L
                                                        : mosaicItem.getEndPositionMs() * 1000L))));
                    }
                    surface.setMosaics(mosaics);
                } else {
                    surface.setMosaics(null);
                }
                // The previous music player is always released first, so an item without music
                // ends up with none.
                AudioPlayer audioPlayer = this.audioTrackPlayer;
                if (audioPlayer != null) {
                    audioPlayer.release();
                    this.audioTrackPlayer = null;
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_MUSIC)) {
                    // The first track is the item's own audio, trimmed to its clip window and
                    // played at the music volume. It is followed by one track per music entry,
                    // with its loop, trim and placement converted from ms to µs.
                    FilterConfigs.MusicConfig musicConfig = (FilterConfigs.MusicConfig) filterConfigs.get(GlFilterType.EDITOR_MUSIC);
                    List<AudioClipSource> audioSources = new ArrayList<>();
                    AudioClipSource.Builder mainBuilder = new AudioClipSource.Builder();
                    mainBuilder.setUri(mediaItem.getMediaUri());
                    mainBuilder.setVolume(musicConfig.getVolume());
                    mainBuilder.setPrimary(true);
                    mainBuilder.setTrimStartUs(clippingList.get(mediaId).first * 1000L);
                    mainBuilder.setTrimEndUs(clippingList.get(mediaId).second * 1000L);
                    audioSources.add(mainBuilder.build());
                    for (MediaItem musicItem : musicConfig.getItems()) {
                        AudioClipSource.Builder builder = new AudioClipSource.Builder();
                        builder.setUri(musicItem.getUri());
                        builder.setVolume(musicItem.getVolume());
                        builder.setLoop(musicItem.isLoop());
                        builder.setPrimary(false);
                        builder.setTrimStartUs(musicItem.getTrimStartMs() * 1000L);
                        builder.setTrimEndUs(musicItem.getTrimEndMs() * 1000L);
                        builder.setStartPositionUs(musicItem.getStartPositionMs() * 1000L);
                        builder.setEndPositionUs(musicItem.getEndPositionMs() * 1000L);
                        audioSources.add(builder.build());
                    }
                    try {
                        this.audioTrackPlayer = new AudioPlayer();
                        this.audioTrackPlayer.setTracks(getContext(), audioSources);
                        // The item's time scale items are passed to the audio player as well.
                        if (filterConfigs.containsKey(GlFilterType.EDITOR_TIMESCALE)) {
                            FilterConfigs.TimeScaleConfig timeScaleConfig = (FilterConfigs.TimeScaleConfig) filterConfigs.get(GlFilterType.EDITOR_TIMESCALE);
                            this.audioTrackPlayer.setScaleItems(timeScaleConfig.getItems());
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        // A player whose tracks did not open would mute the item and play nothing.
                        Log.w(TAG, "Failed to open the music of " + mediaId, e);
                        this.audioTrackPlayer.release();
                        this.audioTrackPlayer = null;
                    }
                }
                // Released for the same reason as the audio player; text and overlay videos below
                // may create a new one.
                VideoTrackPlayer videoPlayer = this.videoTrackPlayer;
                if (videoPlayer != null) {
                    videoPlayer.release();
                    this.videoTrackPlayer = null;
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_VIDEO)) {
                    // Overlay videos reuse the music config type. The primary source is the item's
                    // own video trimmed to the clip window, and each overlay also carries a
                    // five-float transform.
                    FilterConfigs.MusicConfig videoConfig = (FilterConfigs.MusicConfig) filterConfigs.get(GlFilterType.EDITOR_VIDEO);
                    List<ClipSource> videoSources = new ArrayList<>();
                    ClipSource.Builder mainBuilder = new ClipSource.Builder();
                    mainBuilder.setUri(mediaItem.getMediaUri());
                    mainBuilder.setPrimary(true);
                    mainBuilder.setTrimStartUs(clippingList.get(mediaId).first * 1000L);
                    mainBuilder.setTrimEndUs(clippingList.get(mediaId).second * 1000L);
                    videoSources.add(mainBuilder.build());
                    for (MediaItem videoItem : videoConfig.getItems()) {
                        float[] transform = videoItem.getTransform();
                        ClipSource.Builder builder = new ClipSource.Builder();
                        builder.setUri(videoItem.getUri());
                        builder.setLoop(videoItem.isLoop());
                        builder.setPrimary(false);
                        builder.setTrimStartUs(videoItem.getTrimStartMs() * 1000L);
                        builder.setTrimEndUs(videoItem.getTrimEndMs() * 1000L);
                        builder.setStartPositionUs(videoItem.getStartPositionMs() * 1000L);
                        builder.setEndPositionUs(videoItem.getEndPositionMs() * 1000L);
                        builder.setTransform(transform[0], transform[1], transform[2], transform[3], transform[4]);
                        videoSources.add(builder.build());
                    }
                    try {
                        // Built with the renderer and the item's size, so the overlay player can
                        // register layer textures through the renderer.
                        this.videoTrackPlayer = new VideoTrackPlayer(renderer, sizeList.get(mediaId));
                        this.videoTrackPlayer.setTracks(getContext(), videoSources);
                    } catch (IllegalArgumentException ignored) {
                    }
                    // The audio of the overlay videos is mixed by the audio track player.
                    List<AudioClipSource> audioSources = new ArrayList<>();
                    // Without a music player, the item's own audio is added as the primary track
                    // here. Otherwise it would be lost, because onIsPlayingChanged mutes the
                    // ExoPlayer whenever an audio player exists.
                    if (this.audioTrackPlayer == null) {
                        AudioClipSource.Builder audioBuilder = new AudioClipSource.Builder();
                        audioBuilder.setUri(mediaItem.getMediaUri());
                        audioBuilder.setVolume(videoConfig.getVolume());
                        audioBuilder.setPrimary(true);
                        audioBuilder.setTrimStartUs(clippingList.get(mediaId).first * 1000L);
                        audioBuilder.setTrimEndUs(clippingList.get(mediaId).second * 1000L);
                        audioSources.add(audioBuilder.build());
                    }
                    for (MediaItem videoItem : videoConfig.getItems()) {
                        AudioClipSource.Builder audioBuilder = new AudioClipSource.Builder();
                        audioBuilder.setUri(videoItem.getUri());
                        audioBuilder.setVolume(videoItem.getVolume());
                        audioBuilder.setLoop(videoItem.isLoop());
                        audioBuilder.setPrimary(false);
                        audioBuilder.setTrimStartUs(videoItem.getTrimStartMs() * 1000L);
                        audioBuilder.setTrimEndUs(videoItem.getTrimEndMs() * 1000L);
                        audioBuilder.setStartPositionUs(videoItem.getStartPositionMs() * 1000L);
                        audioBuilder.setEndPositionUs(videoItem.getEndPositionMs() * 1000L);
                        audioSources.add(audioBuilder.build());
                    }
                    try {
                        AudioPlayer currentAudioPlayer = this.audioTrackPlayer;
                        if (currentAudioPlayer == null) {
                            this.audioTrackPlayer = new AudioPlayer();
                            this.audioTrackPlayer.setTracks(getContext(), audioSources);
                            if (filterConfigs.containsKey(GlFilterType.EDITOR_TIMESCALE)) {
                                FilterConfigs.TimeScaleConfig timeScaleConfig = (FilterConfigs.TimeScaleConfig) filterConfigs.get(GlFilterType.EDITOR_TIMESCALE);
                                this.audioTrackPlayer.setScaleItems(timeScaleConfig.getItems());
                            }
                        } else {
                            // With music already loaded, the overlay audio is appended to the same
                            // player, so there is one mix.
                            currentAudioPlayer.addTracks(getContext(), audioSources);
                        }
                    } catch (IOException | IllegalArgumentException ignored) {
                    }
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_TEXT)) {
                    FilterConfigs.TextConfig textConfig = (FilterConfigs.TextConfig) filterConfigs.get(GlFilterType.EDITOR_TEXT);
                    List<TextTrack> textTracks = new ArrayList<>();
                    // Text tracks go to the video track player. The primary track is again the
                    // item itself, trimmed to its clip window, and each text entry carries its
                    // style, timing in µs and transform.
                    TextTrack.Builder mainBuilder = new TextTrack.Builder();
                    mainBuilder.setUri(mediaItem.getMediaUri());
                    mainBuilder.setPrimary(true);
                    mainBuilder.setTrimStartUs(clippingList.get(mediaId).first * 1000L);
                    mainBuilder.setTrimEndUs(clippingList.get(mediaId).second * 1000L);
                    textTracks.add(mainBuilder.build());
                    for (TextItem textItem : textConfig.getItems()) {
                        float[] transform = textItem.getTransform();
                        TextTrack.Builder builder = new TextTrack.Builder();
                        builder.setRatioToScreen(textItem.isRatioToScreen());
                        builder.setSize(textItem.getSize());
                        builder.setColor(textItem.getColor());
                        builder.setTypeface(textItem.getTypeface());
                        builder.setTypefaceName(textItem.getTypefaceName());
                        builder.setText(textItem.getText());
                        builder.setHasShadow(textItem.isHasShadow());
                        builder.setShadowColor(textItem.getShadowColor());
                        builder.setShadowRadius(textItem.getShadowRadius());
                        builder.setAnimation(textItem.getAnimation());
                        builder.setAnimationDurationMs(textItem.getAnimationDurationMs());
                        builder.setHasStroke(textItem.isHasStroke());
                        builder.setStrokeColor(textItem.getStrokeColor());
                        builder.setStrokeWidth(textItem.getStrokeWidth());
                        builder.setHasBgColor(textItem.isHasBgColor());
                        builder.setBgColor(textItem.getBgColor());
                        builder.setSpacePadding(textItem.getSpacePadding());
                        builder.setStartPositionUs(textItem.getStartPositionMs() * 1000L);
                        builder.setEndPositionUs(textItem.getEndPositionMs() * 1000L);
                        builder.setLoop(textItem.isLoop());
                        builder.setTransform(transform[0], transform[1], transform[2], transform[3], transform[4]);
                        builder.setPrimary(false);
                        textTracks.add(builder.build());
                    }
                    try {
                        VideoTrackPlayer currentVideoPlayer = this.videoTrackPlayer;
                        if (currentVideoPlayer != null) {
                            currentVideoPlayer.addTracks(getContext(), textTracks);
                        } else {
                            // With no overlay videos, a video track player is created just for the
                            // text.
                            this.videoTrackPlayer = new VideoTrackPlayer(renderer, sizeList.get(mediaId));
                            this.videoTrackPlayer.setTracks(getContext(), textTracks);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_COLOR)) {
                    FilterConfigs.ColorConfig colorConfig = (FilterConfigs.ColorConfig) filterConfigs.get(GlFilterType.EDITOR_COLOR);
                    // Nine values in a fixed order: brightness, contrast, highlights, tint,
                    // sharpness, exposure, shadows, saturation, temperature.
                    surface.setColorAdjustments(new float[]{colorConfig.getBrightness(), colorConfig.getContrast(),
                            colorConfig.getHighlights(), colorConfig.getTint(), colorConfig.getSharpness(),
                            colorConfig.getExposure(), colorConfig.getShadows(), colorConfig.getSaturation(),
                            colorConfig.getTemperature()});
                } else {
                    // All zeros when the item has no color config.
                    surface.setColorAdjustments(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f});
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_TRANSFORM)) {
                    FilterConfigs.TransformConfig transformConfig = (FilterConfigs.TransformConfig) filterConfigs.get(GlFilterType.EDITOR_TRANSFORM);
                    surface.setTransform(new float[]{transformConfig.getTranslateX(), transformConfig.getTranslateY(),
                            transformConfig.getScaleX(), transformConfig.getScaleY(), transformConfig.getRotation()});
                } else {
                    // Zeros for translate X, translate Y, scale X, scale Y and rotation reset the
                    // transform.
                    surface.setTransform(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f});
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_FLIP_VERTICAL)) {
                    // The flip values arrive as Boolean inside a FloatValue; without a flip config
                    // the surface is set to not flipped.
                    surface.setFlipVertical((Boolean) ((FilterConfigs.FloatValue) filterConfigs.get(GlFilterType.EDITOR_FLIP_VERTICAL)).getValue());
                } else {
                    surface.setFlipVertical(false);
                }
                if (filterConfigs.containsKey(GlFilterType.EDITOR_FLIP_HORIZONTAL)) {
                    surface.setFlipHorizontal((Boolean) ((FilterConfigs.FloatValue) filterConfigs.get(GlFilterType.EDITOR_FLIP_HORIZONTAL)).getValue());
                } else {
                    surface.setFlipHorizontal(false);
                }
                // Mute and pitch change have no effect on the preview.
                filterConfigs.containsKey(GlFilterType.EDITOR_MUTE);
                filterConfigs.containsKey(GlFilterType.EDITOR_PITCH_CHANGE);
                // A new chain is built from the config on every call, and its transition listener
                // reads the shared animator and texture slot 0.
                FilterChain filterChain = new FilterChain(getResources(), config);
                filterChain.setTransition(new FilterChain.TransitionListener() {
                    @Override
                    public void doTransiting(BaseFilter filter) {
                        // During a transition the filter blends toward the next item's head frame,
                        // using the animator's current value as progress.
                        if (isTransiting() && filter instanceof TransitionFilter) {
                            TransitionFilter transitionFilter = (TransitionFilter) filter;
                            transitionFilter.setTexture(textures[0]);
                            transitionFilter.setProgress((Float) valueAnimator.getAnimatedValue());
                        }
                    }

                    @Override
                    public boolean isTransiting() {
                        // Counts as transiting only while the animator runs and the head texture
                        // has been loaded.
                        return valueAnimator != null
                                && valueAnimator.isRunning()
                                && textures[0] != -1;
                    }
                });
                surface.setFilterChain(filterChain);
            }
        }
    }

    /**
     * Both steps hold the view's lock, which reopenVideo, setFilter and suspend also take, so a
     * release and its re-initialisation are never interleaved with them.
     */
    private void restartPlayer() {
        synchronized (this) {
            releasePlayer();
            initializePlayer();
        }
    }

    /**
     * Runs on the GL thread, where texture calls are valid. The render request is posted to the
     * main thread because onRequestRender waits for onDrawFrame, which runs on this same thread
     * and could not draw while it waited.
     */
    private void loadCurTexture(Bitmap bitmap, boolean updateFrame) {
        GlUtil.deleteTextures(curTextures);
        curTextures[0] = GlUtil.loadTexture(bitmap, curTextures[0], true);
        getHandler().post(() -> requestRenderFrame(updateFrame));
    }

    private void requestRenderFrame(boolean updateFrame) {
        if (updateFrame) {
            // Blocks the calling thread up to 300 ms until the still has been drawn.
            renderer.onRequestRender(300);
        }
    }

    /**
     * Converts one stored item into a player item: images point at their cached mp4, and a clip
     * config sets the clipping window. For the current item it also sets the renderer's size and
     * asks for a still at the clip start. Returns null for an unknown id.
     */
    private com.google.android.exoplayer2.MediaItem getMediaItem(String mediaId, boolean current) {
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            com.google.android.exoplayer2.MediaItem.Builder builder = new com.google.android.exoplayer2.MediaItem.Builder();
            builder.setMediaId(mediaItem.getMediaId());
            // Images are played from the video converted into the cache directory.
            if (MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri()).startsWith("image/")) {
                builder.setUri(cacheDir + File.separator + mediaItem.getMediaId() + ".mp4");
            } else {
                builder.setUri(mediaItem.getMediaUri());
            }
            long positionMs = 0L;
            GlFilterConfig config = mediaItem.getConfig();
            if (config != null) {
                FilterConfigs.ClipRange clipConfig = (FilterConfigs.ClipRange) config.getConfigs().get(GlFilterType.EDITOR_CLIP);
                if (clipConfig != null) {
                    positionMs = clipConfig.getStartMs();
                    builder.setClipStartPositionMs(clipConfig.getStartMs());
                    builder.setClipEndPositionMs(clipConfig.getEndMs());
                }
            }
            if (current) {
                // Sets the renderer's video size directly, with no event time, so it is known
                // before the player reports one and onSurfaceChanged can run its warm-up renders.
                renderer.onVideoSizeChanged(null, getWidth(mediaId), getHeight(mediaId), 0, 0.0f);
                updateCurTexture(mediaItem, positionMs, true);
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Builds the player list in map order and takes the first id as current if none is set. The
     * header is moved to the front and the tailer to the end; with several of either, only the
     * last one seen is kept. Building the current item also queues its still.
     */
    private List<com.google.android.exoplayer2.MediaItem> getMediaItems() {
        List<com.google.android.exoplayer2.MediaItem> mediaItems = new ArrayList<>();
        com.google.android.exoplayer2.MediaItem header = null;
        com.google.android.exoplayer2.MediaItem tailer = null;
        for (String mediaId : mediaItemList.keySet()) {
            if (TextUtils.isEmpty(curMediaId)) {
                curMediaId = mediaId;
            }
            com.google.android.exoplayer2.MediaItem mediaItem = getMediaItem(mediaId, mediaId.equals(curMediaId));
            if (mediaItem != null) {
                if (mediaItemList.get(mediaId).getMediaType() == GlMediaItem.GlMediaType.TYPE_HEADER) {
                    header = mediaItem;
                    continue;
                }
                if (mediaItemList.get(mediaId).getMediaType() == GlMediaItem.GlMediaType.TYPE_TAILER) {
                    tailer = mediaItem;
                    continue;
                }
                mediaItems.add(mediaItem);
            }
        }
        if (header != null) {
            mediaItems.add(0, header);
        }
        if (tailer != null) {
            mediaItems.add(tailer);
        }
        return mediaItems;
    }

    /**
     * Builds a new player and wires it to this view. Requires a live surface, because the player
     * renders into the surface's Surface. From API 23 the default renderers are used; below that,
     * a custom codec selector restricts decoding.
     */
    private void initializePlayer() {
        SimpleExoPlayer newPlayer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = getContext();
            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context);
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // Prioritising time thresholds lets buffering stop on buffered duration rather than on
            // byte size.
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            builder.setLoadControl(loadControlBuilder.build());
            newPlayer = builder.build();
        } else {
            String mediaId = this.curMediaId;
            if (mediaId == null) {
                Set<String> mediaIds = mediaItemList.keySet();
                // Falls back to the first item's size; openVideo only starts this path when the
                // list is not empty.
                mediaId = new ArrayList<>(mediaIds).get(0);
            }
            // Below API 23, AVC decoding is limited to the decoders reported for this video size.
            List<MediaCodecInfo> decoders = MediaUtils.findVideoDecoders("video/avc", sizeList.get(mediaId));
            Context context = getContext();
            DefaultRenderersFactory factory = new DefaultRenderersFactory(getContext());
            factory.setEnableDecoderFallback(true);
            // Accepts decoders that are not encoders and not secure, and that either list the MIME
            // type or are the named software H.264 decoder. For AVC they must also be among the
            // decoders found for the item's size. Capabilities stay null when the codec rejects
            // the type.
            factory.setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
                List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> decoderInfos = new ArrayList<>();
                for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                    if (!info.isEncoder() && !info.getName().endsWith(".secure")
                            && (Arrays.asList(info.getSupportedTypes()).contains(mimeType)
                            || info.getName().equals("OMX.google.h264.decoder"))
                            && (!mimeType.equals("video/avc") || MediaUtils.getCodecNames(decoders).contains(info.getName()))) {
                        MediaCodecInfo.CodecCapabilities capabilities = null;
                        try {
                            capabilities = info.getCapabilitiesForType(mimeType);
                        } catch (IllegalArgumentException ignored) {
                        }
                        decoderInfos.add(com.google.android.exoplayer2.mediacodec.MediaCodecInfo.newInstance(info.getName(), mimeType, mimeType, capabilities, false, false, false, false, false));
                    }
                }
                return decoderInfos;
            });
            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, factory);
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            builder.setLoadControl(loadControlBuilder.build());
            newPlayer = builder.build();
        }
        player = newPlayer;
        // Reusing the stored session keeps one audio session id across every restart.
        if (audioSession != 0) {
            player.setAudioSessionId(audioSession);
        } else {
            audioSession = player.getAudioSessionId();
        }
        // The renderer receives player state, analytics loads and per-frame metadata.
        player.addListener(renderer);
        player.addAnalyticsListener(renderer);
        player.setVideoFrameMetadataListener(renderer);
        player.setVideoSurface(surface.getSurface());
        player.setHandleAudioBecomingNoisy(true);
        // Starts at the current item, at its default position.
        player.setMediaItems(getMediaItems(), toMediaIndex(curMediaId), C.TIME_UNSET);
        // The player stops at the end of each item, so onIsPlayingChanged sees isPlaying become
        // false there and chooses between a transition and a direct switch.
        player.setPauseAtEndOfMediaItems(true);
        com.google.android.exoplayer2.audio.AudioAttributes.Builder attributesBuilder = new com.google.android.exoplayer2.audio.AudioAttributes.Builder();
        attributesBuilder.setUsage(C.USAGE_MEDIA);
        attributesBuilder.setContentType(C.CONTENT_TYPE_MOVIE);
        // False leaves audio focus to this view, which requests it in openVideo and abandons it in
        // releasePlayer.
        player.setAudioAttributes(attributesBuilder.build(), false);
        player.setVolume(volume);
        // The stored volume and play state carry over from the released player.
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
    }

    /**
     * GL-thread only. The still texture is cleared and set back to -1 so the new surface never
     * draws a stale still, and the current item's filter is applied to the new surface at once.
     */
    private void initializeSurface() {
        surface = new MergeSurface(getResources());
        surface.init();
        GlUtil.deleteTextures(curTextures);
        Arrays.fill(curTextures, -1);
        applyFilter(curMediaId);
    }

    /**
     * Runs on the GL thread, queued by openVideo, so surface work happens where the GL context is
     * current. The player restart is posted to the main handler.
     */
    private void reopenVideo(boolean resetSurface) {
        synchronized (this) {
            if (resetSurface) {
                releaseSurface();
                initializeSurface();
            }
            getHandler().post(this::restartPlayer);
        }
    }

    /**
     * Blocks the calling thread up to 300 ms waiting for the draw.
     */
    private void requestFilterRender() {
        renderer.onRequestRender(300);
    }

    /**
     * A null bitmap is ignored, so the previous still stays on screen.
     */
    private void queueBitmapTexture(boolean updateFrame, Bitmap bitmap) {
        if (bitmap != null) {
            queueEvent(() -> loadCurTexture(bitmap, updateFrame));
        }
    }

    /**
     * Saves the volume before release so the next player starts at the same level.
     */
    private void releasePlayer() {
        if (audioFocusType != AudioManager.AUDIOFOCUS_NONE) {
            audioManager.abandonAudioFocus(null);
        }
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            volume = currentPlayer.getVolume();
            player.pause();
            player.release();
            player = null;
        }
    }

    private void releaseSurface() {
        MergeSurface currentSurface = surface;
        if (currentSurface != null) {
            currentSurface.release();
            surface = null;
        }
    }

    /**
     * Linear search over the map order. An unknown id returns 0, never a negative value, so
     * callers fall back to the first item.
     */
    private int toMediaIndex(String mediaId) {
        List<String> mediaIds = new ArrayList<>(mediaItemList.keySet());
        for (int i = 0; i < mediaIds.size(); i++) {
            if (mediaIds.get(i).equals(mediaId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only asks for a still when there is no video track player. The position is in the media's
     * own timeline in milliseconds. The callback is replaced on every call, so the updateFrame
     * flag of the latest request applies. Requires a non-null item with a size entry.
     */
    private void updateCurTexture(@NonNull GlMediaItem mediaItem, long positionMs, boolean updateFrame) {
        if (videoTrackPlayer == null) {
            Log.d(TAG, "UpdateCurTexture for media: " + mediaItem.getMediaId() + ", positionMs: " + positionMs);
            Size videoSize = sizeList.get(mediaItem.getMediaId());
            textureQueue.enqueue(Pair.create(mediaItem, Pair.create(new Size(videoSize.getWidth(), videoSize.getHeight()), positionMs)));
            textureQueue.setCallback(bitmap -> queueBitmapTexture(updateFrame, bitmap));
        }
    }

    public void addMediaSource(GlMediaItem mediaItem) {
        addMediaSource(Collections.singletonList(mediaItem));
    }

    /**
     * Resolves each item's size and duration, then stores its clip window, size and aspect. The
     * aspect follows the same crop, rotate and canvas rules as applyFilter. It then restores
     * header-body-tailer order, relays out and queues frames for the new items. Finally it either
     * updates the player's list or opens the video.
     */
    public void addMediaSource(List<GlMediaItem> mediaItems) {
        List<GlMediaItem> addedItems = new ArrayList<>();
        // Sentinel meaning no canvas setting was seen.
        float minCanvasAspect = Integer.MAX_VALUE;
        for (GlMediaItem mediaItem : mediaItems) {
            Size size;
            long durationMs;
            if (MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri()).startsWith("image/")) {
                Bitmap bitmap = BitmapFactory.decodeFile(mediaItem.getMediaUri().getPath());
                // Images take their size from the decoded bitmap, are given a fixed 2000 ms
                // duration and are converted to a 2-second video, 2_000_000 µs.
                size = new Size(bitmap.getWidth(), bitmap.getHeight());
                durationMs = 2000L;
                GlFilterListener listener = new GlFilterListener() {
                    @Override
                    public void onCanceled() {
                        // Every end callback wakes the thread waiting on mediaKit; progress
                        // updates are ignored.
                        synchronized (mediaKit) {
                            mediaKit.notifyAll();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        synchronized (mediaKit) {
                            mediaKit.notifyAll();
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        synchronized (mediaKit) {
                            mediaKit.notifyAll();
                        }
                    }

                    @Override
                    public void onProgress(double progress) {
                    }
                };
                // Blocks the calling thread until the conversion reports its end (completion,
                // failure or cancel) through notifyAll on mediaKit, or an interrupt ends the wait.
                mediaKit.addRenderListener(listener);
                // Images are converted to a short video and played from the cache.
                synchronized (mediaKit) {
                    // The conversion starts while the monitor is held. A callback needs the same
                    // monitor to notify, so a notify from another thread cannot land between the
                    // start and the wait.
                    mediaKit.image2Video(mediaItem.getMediaUri(), cacheDir + File.separator + mediaItem.getMediaId() + ".mp4",
                            2_000_000L);
                    try {
                        mediaKit.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                mediaKit.removeRenderListener(listener);
            } else {
                size = MediaUtils.getVideoSize(getContext(), mediaItem.getMediaUri());
                int rotation = MediaUtils.getRotation(getContext(), mediaItem.getMediaUri());
                // Metadata rotation of 90 or 270 degrees swaps width and height to give the
                // displayed size.
                if (rotation == 90 || rotation == 270) {
                    size = new Size(size.getHeight(), size.getWidth());
                }
                durationMs = MediaUtils.getDurationMs(getContext(), mediaItem.getMediaUri());
            }
            // A null size skips the item entirely; it is only logged.
            if (size != null) {
                float aspect = size.getWidth() * 1.0f / size.getHeight();
                GlFilterConfig config = mediaItem.getConfig();
                long startMs = 0L;
                if (config != null) {
                    Map<GlFilterType, FilterConfigs> filterConfigs = config.getConfigs();
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_CROP)) {
                        FilterConfigs.CanvasCrop cropConfig = (FilterConfigs.CanvasCrop) filterConfigs.get(GlFilterType.EDITOR_CROP);
                        aspect = cropConfig.getWidth() * 1.0f / cropConfig.getHeight();
                    }
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_ROTATE)) {
                        int rotation = (Integer) ((FilterConfigs.FloatValue) filterConfigs.get(GlFilterType.EDITOR_ROTATE)).getValue();
                        if (rotation == 90 || rotation == 270) {
                            aspect = 1.0f / aspect;
                        }
                    }
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_CANVAS)) {
                        aspect = (Float) ((FilterConfigs.FloatValue) filterConfigs.get(GlFilterType.EDITOR_CANVAS)).getValue();
                        if (minCanvasAspect > aspect) {
                            minCanvasAspect = aspect;
                        }
                    }
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_CLIP)) {
                        FilterConfigs.ClipRange clipConfig = (FilterConfigs.ClipRange) filterConfigs.get(GlFilterType.EDITOR_CLIP);
                        // The pair stored below is (start, end), despite the durationMs name: a
                        // 10000 ms video clipped to 2000..6000 stores (2000, 6000), a clip length
                        // of 4000.
                        startMs = Math.max(clipConfig.getStartMs(), 0L);
                        durationMs = Math.min(clipConfig.getEndMs(), durationMs);
                    }
                }
                addedItems.add(mediaItem);
                mediaItemList.put(mediaItem.getMediaId(), mediaItem);
                clippingList.put(mediaItem.getMediaId(), Pair.create(startMs, durationMs));
                sizeList.put(mediaItem.getMediaId(), size);
                aspectList.put(mediaItem.getMediaId(), aspect);
            } else {
                Log.e(TAG, "Failed to resolve the video item: " + mediaItem.getMediaUri());
            }
        }
        // The player list puts the header first and the tailer last, so the items are kept in that
        // order too; indexes and positions are taken from it.
        List<String> orderedIds = new ArrayList<>(mediaItemList.keySet());
        // List.sort is stable, so body items keep their insertion order within the middle group.
        orderedIds.sort(Comparator.comparingInt(id -> mediaItemList.get(id).getMediaType() == GlMediaItem.GlMediaType.TYPE_HEADER ? 0
                : mediaItemList.get(id).getMediaType() == GlMediaItem.GlMediaType.TYPE_TAILER ? 2 : 1));
        Map<String, GlMediaItem> ordered = new LinkedHashMap<>();
        for (String id : orderedIds) {
            ordered.put(id, mediaItemList.get(id));
        }
        mediaItemList.clear();
        mediaItemList.putAll(ordered);
        // The smallest canvas aspect among the new items overrides every stored aspect, old items
        // included.
        if (minCanvasAspect < Integer.MAX_VALUE) {
            for (String mediaId : aspectList.keySet()) {
                aspectList.put(mediaId, minCanvasAspect);
            }
        }
        layoutAspect();
        float minAspect = minAspect();
        for (GlMediaItem mediaItem : addedItems) {
            Size size = sizeList.get(mediaItem.getMediaId());
            if (size != null) {
                // Every item added in this call is queued with its size and the same shared
                // minimum aspect.
                frameQueue.enqueue(Pair.create(mediaItem, Pair.create(new Size(size.getWidth(), size.getHeight()), minAspect)));
            }
        }
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            // Replaces the player's list with resetPosition false, so the position is kept.
            currentPlayer.setMediaItems(getMediaItems(), false);
        } else {
            openVideo();
        }
    }

    /**
     * curMediaId is left as it is, and the player's items are cleared as well.
     */
    public void clearMediaSource() {
        Log.d(TAG, "clearMediaSource: " + mediaItemList.keySet());
        mediaItemList.clear();
        clippingList.clear();
        sizeList.clear();
        aspectList.clear();
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.clearMediaItems();
        }
    }

    /**
     * Seeks the player to the item's default position, and while paused also requests a still at
     * its clip start. curMediaId itself changes later, in onMediaItemTransition.
     */
    public void current(String mediaId) {
        Log.d(TAG, "Current to the media: " + mediaId);
        if (player != null) {
            int index = toMediaIndex(mediaId);
            if (index >= 0) {
                player.seekToDefaultPosition(index);
                GlMediaItem mediaItem = mediaItemList.get(mediaId);
                if (mediaItem != null && !playWhenReady) {
                    updateCurTexture(mediaItem, clippingList.get(mediaId).first, true);
                }
            }
        }
    }

    public void dumpFilter(String mediaId, GlFilterConfig config) {
        StringBuilder builder = new StringBuilder();
        builder.append("Set filter for media: ");
        builder.append(mediaId);
        builder.append("\n");
        for (Map.Entry<GlFilterType, FilterConfigs> entry : config.getConfigs().entrySet()) {
            builder.append(entry.getKey());
            builder.append(": ");
            builder.append(entry.getValue());
            builder.append("\n");
        }
        Log.d(TAG, builder.toString());
    }

    /**
     * The GL renderer and player listener in one object. It owns the frameAvailable handshake, the
     * layer views used by the video track player and the item-switch logic driven by player
     * events. Fields are shared between the GL thread, the main thread and the player's callbacks,
     * and the frameAvailable monitor guards the drawing paths.
     */
    public class VideoDecoderRenderer
            implements GLSurfaceView.Renderer,
            Player.EventListener,
            AnalyticsListener,
            VideoFrameMetadataListener {

        /**
         * Set in onSurfaceChanged and passed to the surface before every draw.
         */
        private Size surfaceSize;
        private Size videoSize;
        /**
         * Used both as the render-pending flag and as the monitor that requesters wait on and
         * onDrawFrame notifies.
         */
        private final AtomicBoolean frameAvailable = new AtomicBoolean();
        /**
         * Set after an item switch so the next frame callback only records its time and requests
         * no render.
         */
        private boolean skipFirstFrame = false;
        /**
         * Maps a texture id to a position, and layerList maps that position to its LayerView;
         * removeLayer clears both.
         */
        private Map<Integer, Integer> texList = new HashMap<>();
        private Map<Integer, LayerView> layerList = new HashMap<>();

        /**
         * Runs on the main thread, posted by addOesTex, because it adds a view. It adds one
         * LayerView per texture, sized like this view and centred in the parent. The parent must
         * be a ViewGroup; a texture already present is ignored.
         */
        private void addLayer(int tex, int pos) {
            if (!texList.containsKey(tex)) {
                LayerView layerView = new LayerView(getContext(), videoTrackPlayer, videoTrackPlayer.getSharedContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GlMergeVideoView.this.getWidth(), GlMergeVideoView.this.getHeight());
                params.gravity = Gravity.CENTER;
                ((ViewGroup) (GlMergeVideoView.this.getParent())).addView(layerView, params);
                layerView.addTexture(tex, 0);
                layerList.put(pos, layerView);
                texList.put(tex, pos);
            }
        }

        private void startTransition() {
            valueAnimator.start();
        }

        /**
         * Added as the animator's update listener. Each animation step requests a render and
         * blocks the animator's thread up to 300 ms for the draw, so progress does not run ahead
         * of the GL thread.
         */
        private void waitForFrame(@NonNull ValueAnimator animator) {
            synchronized (frameAvailable) {
                requestRender();
                frameAvailable.set(true);
                try {
                    frameAvailable.wait(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Runs on the GL thread to upload the head and tail frames; a null bitmap leaves its slot
         * untouched. The animator start is posted to the main thread, since a ValueAnimator must
         * start on a thread with a Looper.
         */
        private void loadTransitionTextures(Bitmap headBitmap, Bitmap tailBitmap) {
            if (headBitmap != null) {
                textures[0] = GlUtil.loadTexture(headBitmap, -1, true);
            }

            if (tailBitmap != null) {
                textures[1] = GlUtil.loadTexture(tailBitmap, -1, true);
            }
            getHandler().post(this::startTransition);
        }

        /**
         * Three renders, each waiting up to 300 ms, so the calling thread can block for up to 900
         * ms.
         */
        private void renderWarmupFrames() {
            for (int i = 0; i < 3; i++) {
                onRequestRender(300);
            }
        }

        /**
         * Unknown textures are ignored. Otherwise the layer view is detached from the parent, its
         * texture removed and the view released, and both maps are cleared.
         */
        private void removeLayer(int tex) {
            Integer pos = texList.get(tex);
            if (pos != null) {
                LayerView layerView = layerList.get(pos);
                ((ViewGroup) (GlMergeVideoView.this.getParent())).removeView(layerView);
                layerView.removeTexture(tex);
                layerView.release();
                layerList.remove(texList.get(tex));
                texList.remove(tex);
            }
        }

        /**
         * Returns to a paused, list-mode state at the item's default position and shows its still.
         * Requires a player.
         */
        private void seekToDefaultPosition(String mediaId) {
            SimpleExoPlayer currentPlayer = player;
            playWhenReady = false;
            playMediaList = true;
            currentPlayer.setVolume(volume);
            currentPlayer.seekToDefaultPosition(toMediaIndex(mediaId));
            currentPlayer.setPlayWhenReady(playWhenReady);

            if (mediaItemList.containsKey(mediaId)) {
                GlMediaItem mediaItem = mediaItemList.get(mediaId);
                updateCurTexture(mediaItem, clippingList.get(mediaId).first, true);
            }
        }

        /**
         * Callable from any thread; the layer is added on the main thread, where views may be
         * changed.
         */
        public void addOesTex(int tex, int pos) {
            getHandler().post(() -> addLayer(tex, pos));
        }

        /**
         * Draws into the layer view that owns this texture; a texture with no layer is ignored.
         */
        public void mixOesTex(int tex) {
            Integer pos = texList.get(tex);
            if (pos != null) {
                LayerView layerView = layerList.get(pos);
                if (layerView != null) {
                    layerView.drawTexture(tex);
                }
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (frameAvailable) {
                if (frameAvailable.get() && surface != null) {
                    surface.setSurfaceSize(surfaceSize);
                    if (!playWhenReady && (curTextures[0] != -1)) {
                        surface.drawTexture(curTextures[0], true, true, true, curPresentationTimeUs);
                    } else if (valueAnimator == null || !valueAnimator.isStarted()) {
                        if (videoTrackPlayer != null) {
                            videoTrackPlayer.drawPendingTexture(surface);
                        } else if (surface.isFrameAvailable()) {
                            surface.drawFrame(curPresentationTimeUs);
                        }
                    } else {
                        surface.drawTexture(textures[1], false, false, false, curPresentationTimeUs);
                    }
                    frameAvailable.set(false);
                    frameAvailable.notifyAll();
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.d(TAG, "onIsPlayingChanged: " + isPlaying);
            if (player != null) {
                AudioPlayer audioPlayer = audioTrackPlayer;
                if (isPlaying) {
                    if (audioPlayer != null) {
                        player.setVolume(0f);
                        audioPlayer.play();
                    }

                    if (videoTrackPlayer != null) {
                        videoTrackPlayer.resume();
                    }
                } else {
                    if (audioPlayer != null) {
                        player.setVolume(volume);
                        audioPlayer.pause();
                    }

                    if (videoTrackPlayer != null) {
                        videoTrackPlayer.pause();
                    }
                }
            }
            // At the end of an item, move on to the next one, through the transition if the filter has one.
            if (!isPlaying
                    && player != null
                    && player.getCurrentPosition() > 0
                    && player.getCurrentPosition() >= player.getDuration()
                    && player.getCurrentWindowIndex() + 1 < player.getMediaItemCount()
            ) {
                GlMediaItem mediaItem = mediaItemList.get(curMediaId);
                if (mediaItem != null) {
                    // getNextWindowIndex returns -1 when there is no next item; that case becomes
                    // index 0.
                    int outIndex = Math.max(player.getNextWindowIndex(), 0);
                    FilterChain filterChain = new FilterChain(getResources(), mediaItem.getConfig());
                    if (filterChain.hasTransition()) {
                        // Listeners from an earlier transition are removed so only this
                        // transition's end handler and pacing listener run.
                        valueAnimator.removeAllListeners();
                        valueAnimator.removeAllUpdateListeners();
                        valueAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                // When the animation ends, the frame textures are freed. The next
                                // item's filter is applied before seeking there, and the stored
                                // play state is restored.
                                GlUtil.deleteTextures(textures);
                                skipFirstFrame = true;
                                if (player != null && outIndex < player.getMediaItemCount()) {
                                    applyFilter(player.getMediaItemAt(outIndex).mediaId);
                                    player.seekToDefaultPosition(outIndex);
                                    player.setPlayWhenReady(playWhenReady);
                                }
                            }

                            @Override
                            public void onAnimationCancel(@NonNull Animator animation) {
                                GlUtil.deleteTextures(textures);
                                if (player != null) {
                                    player.setPlayWhenReady(playWhenReady);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(@NonNull Animator animation) {

                            }
                        });
                        // Update listeners are removed above too, so only one waitForFrame
                        // listener paces the animation.
                        valueAnimator.addUpdateListener(this::waitForFrame);
                        // The head frame of the next item and the tail frame of the current one
                        // are read from the frame cache. A missing file decodes to null, and that
                        // slot is then not loaded.
                        String firstPath = getContext().getExternalCacheDir() + "/frame_cache/frame_" + player.getMediaItemAt(outIndex).mediaId + "_head.jpg";
                        String secondPath = getContext().getExternalCacheDir() + "/frame_cache/frame_" + curMediaId + "_tail.jpg";
                        Bitmap firstFrame = BitmapFactory.decodeFile(firstPath);
                        Bitmap secondFrame = BitmapFactory.decodeFile(secondPath);
                        queueEvent(() -> loadTransitionTextures(firstFrame, secondFrame));
                    } else {
                        skipFirstFrame = true;
                        applyFilter(player.getMediaItemAt(outIndex).mediaId);
                        if (player != null) {
                            player.seekToDefaultPosition(outIndex);
                            player.setPlayWhenReady(playWhenReady);
                        }
                    }
                }
            }
        }

        @Override
        public void onLoadCompleted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (onLoadedListener != null) {
                onLoadedListener.onLoadCompleted(GlMergeVideoView.this, loadEventInfo.loadTaskId);
            }
        }

        @Override
        public void onLoadStarted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (onLoadedListener != null) {
                onLoadedListener.onLoadStarted(GlMergeVideoView.this, loadEventInfo.loadTaskId);
            }
        }

        @Override
        public void onMediaItemTransition(@Nullable com.google.android.exoplayer2.MediaItem mediaItem, int reason) {
            Log.d(TAG, "onMediaItemTransition from " + curMediaId + " to " + (mediaItem != null ? mediaItem.mediaId : null));
            synchronized (frameAvailable) {
                if (mediaItem != null) {
                    if (!playMediaList) {
                        seekToDefaultPosition(curMediaId);
                    } else {
                        curMediaId = mediaItem.mediaId;
                    }
                    skipFirstFrame = true;
                    applyFilter(curMediaId);
                } else if (mediaItemList.size() > 0) {
                    curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
                    seekToDefaultPosition(curMediaId);
                    skipFirstFrame = true;
                    applyFilter(curMediaId);
                } else {
                    curMediaId = null;
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.d(TAG, "onPlaybackStateChanged: " + playbackState);
            if (playbackState == Player.STATE_READY) {
                player.setPlayWhenReady(playWhenReady);

                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(GlMergeVideoView.this);
                }
            } else if (playbackState == Player.STATE_ENDED) {
                if (playMediaList) {
                    if (mediaItemList.size() > 0) {
                        // In list mode the end of the list goes back to the first item, paused,
                        // since seekToDefaultPosition clears playWhenReady.
                        curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
                        applyFilter(curMediaId);
                        seekToDefaultPosition(curMediaId);
                    } else {
                        playWhenReady = false;
                        playMediaList = true;
                    }
                } else {
                    // In single-item mode it stays on the current item, or falls back to the first
                    // item if the current one is gone.
                    if (!mediaItemList.containsKey(curMediaId)) {
                        if (mediaItemList.size() > 0) {
                            curMediaId = new ArrayList<>(mediaItemList.keySet()).get(0);
                            seekToDefaultPosition(curMediaId);
                            applyFilter(curMediaId);
                        }
                    } else {
                        seekToDefaultPosition(curMediaId);
                        applyFilter(curMediaId);
                    }
                }
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(GlMergeVideoView.this);
                }
            }
        }

        @Override
        public void onPlayerError(@NonNull ExoPlaybackException error) {
            Log.w(TAG, "ExoPlaybackException, error: " + error.type + ", " + error.getMessage());
            // Renderer and unexpected errors rebuild both surface and player through openVideo;
            // any other type goes to the error listener with its type code.
            if (error.type == ExoPlaybackException.TYPE_RENDERER || error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                Log.w(TAG, "Exo player render error or unexpected error, reopen video!");
                openVideo();
            } else {
                if (onErrorListener != null) {
                    onErrorListener.onError(GlMergeVideoView.this, error.type);
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, int reason) {
            Log.d(TAG, "onPositionDiscontinuity: " + eventTime.currentPlaybackPositionMs + ", " + reason);
            if (audioTrackPlayer != null) {
                audioTrackPlayer.seekTo(eventTime.currentPlaybackPositionMs);
            }
            if (videoTrackPlayer != null) {
                videoTrackPlayer.seekTo(eventTime.currentPlaybackPositionMs);
            }
        }

        /**
         * Blocks the caller up to timeout ms until onDrawFrame has drawn and notified. It must run
         * off the GL thread, or the draw it waits for cannot run. It does nothing without a
         * surface, and an interrupt is rethrown as a RuntimeException.
         */
        public void onRequestRender(int timeout) {
            synchronized (frameAvailable) {
                if (surface != null) {
                    requestRender();
                    frameAvailable.set(true);
                    try {
                        frameAvailable.wait(timeout);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(TAG, "onSurfaceChanged: " + width + ", " + height);
            // Warm-up renders are only posted once the video size is known.
            surfaceSize = new Size(width, height);
            if (videoSize != null) {
                getHandler().post(this::renderWarmupFrames);
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Marks the surface usable and opens the video; openVideo does nothing while the list
            // is empty.
            surfaceCreated = true;
            openVideo();
        }

        @Override
        public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, @Nullable MediaFormat mediaFormat) {
            if (videoTrackPlayer != null) {
                long curTimeUs = videoTrackPlayer.getCurrentTimeUs();
                if (presentationTimeUs > curTimeUs) {
                    try {
                        Thread.sleep((presentationTimeUs - curTimeUs) / 1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else {
                synchronized (frameAvailable) {
                    curPresentationTimeUs = presentationTimeUs;
                    if (skipFirstFrame) {
                        skipFirstFrame = false;
                        return;
                    }
                    if (playWhenReady) {
                        onRequestRender(100);
                    }
                }
            }
        }

        @Override
        public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(TAG, "onVideoSizeChanged: " + width + ", " + height);
            videoSize = new Size(width, height);
        }

        public void removeOesTex(int tex) {
            getHandler().post(() -> removeLayer(tex));
        }
    }

    /**
     * Returns the stored session id, 0 until a player has been built.
     */
    public int getAudioSessionId() {
        if (audioSession != 0)
            return audioSession;
        return 0;
    }

    public int getCurrentMediaIndex() {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            return currentPlayer.getCurrentWindowIndex();
        }
        return 0;
    }

    /**
     * Empty string when there is no player or no current item.
     */
    public String getCurrentMediaItem() {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            com.google.android.exoplayer2.MediaItem mediaItem = currentPlayer.getCurrentMediaItem();
            if (mediaItem != null)
                return mediaItem.mediaId;
        }
        return "";
    }

    /**
     * Position across all media items, with the time scales applied.
     */
    public long getCurrentPosition() {
        SimpleExoPlayer currentPlayer = player;
        long position = 0;
        if (currentPlayer != null) {
            // Adds the scaled clip lengths of the items before the current one, then the scaled
            // player position inside it. Two unscaled items of 4000 ms, with the player 1000 ms
            // into the second, give 5000.
            for (String id : mediaItemList.keySet()) {
                if (id.equals(curMediaId)) {
                    position += scalePresentationTimeMs(id, currentPlayer.getCurrentPosition());
                    break;
                }
                position += scalePresentationTimeMs(id, clippingList.get(id).second - clippingList.get(id).first) - scalePresentationTimeMs(id, 0L);
            }
            // Capped at the total, so rounding in the scaling cannot report a position past the
            // end.
            return Math.min(position, getDuration());
        }
        return position;
    }

    public long getCurrentPosition(String mediaId) {
        SimpleExoPlayer currentPlayer = player;
        // 0 unless the id is the current item and a player exists.
        return currentPlayer != null && mediaId.equals(curMediaId) ? scalePresentationTimeMs(mediaId, currentPlayer.getCurrentPosition()) : 0L;
    }

    public long getDuration() {
        // Sum of each item's scaled clip length. A clip 0..4000 with one item 0..2000 at scale 2
        // scales to 4000 + 2000 / 2 - 2000 = 3000.
        long duration = 0;
        for (String mediaId : mediaItemList.keySet()) {
            duration += (scalePresentationTimeMs(mediaId, clippingList.get(mediaId).second - clippingList.get(mediaId).first) - scalePresentationTimeMs(mediaId, 0L));
        }
        return duration;
    }

    public long getDuration(String mediaId) {
        return clippingList.containsKey(mediaId) ?
                (scalePresentationTimeMs(mediaId, clippingList.get(mediaId).second - clippingList.get(mediaId).first) - scalePresentationTimeMs(mediaId, 0L))
                : 0;
    }

    public int getHeight(String mediaId) {
        if (sizeList.containsKey(mediaId)) {
            Size size = sizeList.get(mediaId);
            if (size != null) {
                return size.getHeight();
            }
        }
        return -1;
    }

    public int getMediaItemCount() {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            return currentPlayer.getMediaItemCount();
        }
        return 0;
    }

    /**
     * The position is in microseconds of the media's own timeline, compared with the item bounds
     * times 1000. The first item containing it wins, a negative end leaves the item open, and
     * anything else plays at 1.
     */
    public float getSpeed(String mediaId, long position) {
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        float result = 1f;
        if (mediaItem != null) {
            GlFilterConfig config = mediaItem.getConfig();
            if (config != null) {
                Map<GlFilterType, FilterConfigs> filterConfigs = config.getConfigs();
                if (filterConfigs.containsKey(GlFilterType.EDITOR_TIMESCALE)) {
                    FilterConfigs.TimeScaleConfig timeScaleConfig = (FilterConfigs.TimeScaleConfig) filterConfigs.get(GlFilterType.EDITOR_TIMESCALE);
                    for (ScaleItem scaleItem : timeScaleConfig.getItems()) {
                        if (position >= scaleItem.getStartPositionMs() * 1000
                                && (position < scaleItem.getEndPositionMs() * 1000 || scaleItem.getEndPositionMs() < 0)) {
                            return scaleItem.getTimeScale();
                        }
                    }
                }
            }
        }
        return result;
    }

    public int getWidth(String mediaId) {
        if (sizeList.containsKey(mediaId)) {
            Size size = sizeList.get(mediaId);
            if (size != null) {
                return size.getWidth();
            }
        }
        return -1;
    }

    /**
     * Reports the requested play state, not whether the player is actually playing.
     */
    public boolean isPlaying() {
        Log.d(TAG, "isPlaying: " + playWhenReady);
        return playWhenReady;
    }

    public void layoutAspect() {
        // Uses the smallest stored aspect, so every item fits the same layout.
        setAspectRatio(minAspect());
    }

    public void layoutAspect(String mediaId) {
        if (aspectList.containsKey(mediaId)) {
            setAspectRatio(aspectList.get(mediaId));
        }
    }

    /**
     * Smallest stored aspect, or the Integer.MAX_VALUE sentinel when nothing is stored.
     */
    public float minAspect() {
        float minAspect = Integer.MAX_VALUE;
        for (Float aspect : aspectList.values()) {
            float value = aspect;
            if (minAspect > value) {
                minAspect = value;
            }
        }
        return minAspect;
    }

    public void move(int fromIndex, int toIndex) {
        // Only works when a player exists. toIndex is clamped to [0, size - 1] and the map is
        // rebuilt with the item moved. Moving index 3 to 1 in [a, b, c, d] gives [a, d, b, c];
        // moving 0 to 2 gives [b, c, a, d]. The same move is then made in the player.
        if (player != null) {
            List<String> mediaIds = new ArrayList<>(mediaItemList.keySet());
            Map<String, GlMediaItem> reordered = new LinkedHashMap<>();
            if (toIndex < 0) {
                toIndex = 0;
            } else if (toIndex >= mediaIds.size()) {
                toIndex = mediaIds.size() - 1;
            }
            for (int i = 0; i < mediaIds.size(); i++) {
                if (toIndex < fromIndex) {
                    if (i == toIndex) {
                        reordered.put(mediaIds.get(fromIndex), mediaItemList.get(mediaIds.get(fromIndex)));
                    }
                    if (i != fromIndex) {
                        reordered.put(mediaIds.get(i), mediaItemList.get(mediaIds.get(i)));
                    }
                } else {
                    if (i != fromIndex) {
                        reordered.put(mediaIds.get(i), mediaItemList.get(mediaIds.get(i)));
                    }
                    if (i == toIndex) {
                        reordered.put(mediaIds.get(fromIndex), mediaItemList.get(mediaIds.get(fromIndex)));
                    }
                }
            }
            mediaItemList.clear();
            mediaItemList.putAll(reordered);
            player.moveMediaItem(fromIndex, toIndex);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio != 0.0f) {
            float width = getMeasuredWidth();
            float height = getMeasuredHeight();
            float diff = aspectRatio / (width / height) - 1.0f;
            if (Math.abs(diff) > 0.01f) {
                if (diff > 0.0f) {
                    heightMeasureSpec = (int) (width / aspectRatio);
                } else {
                    widthMeasureSpec = (int) (height * aspectRatio);
                }
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(heightMeasureSpec, View.MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Forwards to GLSurfaceView's resume, then reopens the video.
     */
    public void onStart() {
        super.onResume();
        resume();
    }

    public void onStop() {
        super.onPause();
        // Cleared so openVideo does nothing until onSurfaceCreated runs again.
        surfaceCreated = false;
        suspend();
    }

    public void openVideo() {
        openVideo(true);
    }

    public void openVideo(boolean resetSurface) {
        // Needs at least one item and a created surface. Audio focus is requested here, with the
        // request API on API 26 and later, and then the reopen is queued on the GL thread.
        if (mediaItemList.size() != 0 && surfaceCreated) {
            int focusType = this.audioFocusType;
            if (focusType != AudioManager.AUDIOFOCUS_NONE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.requestAudioFocus(new AudioFocusRequest.Builder(this.audioFocusType)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                    .build())
                            .build());
                } else {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, focusType);
                }
            }
            queueEvent(() -> reopenVideo(resetSurface));
        }
    }

    /**
     * Switches back to list mode, pauses, and asks for a still at the player position plus the
     * clip start, so in the media's own timeline, without forcing a render. Needs curMediaId to be
     * stored when a player exists.
     */
    public void pause() {
        Log.d(TAG, "Pause the current media: " + curMediaId);
        playMediaList = true;
        if (player != null) {
            player.pause();
            updateCurTexture(mediaItemList.get(curMediaId), player.getCurrentPosition() + clippingList.get(curMediaId).first, false);
        }
        playWhenReady = false;
    }

    /**
     * Single-item mode; the still uses the player's current position with this item's clip start.
     */
    public void pause(String mediaId) {
        Log.d(TAG, "Pause the media: " + mediaId);
        playMediaList = false;
        if (player != null) {
            player.pause();
            updateCurTexture(mediaItemList.get(mediaId), player.getCurrentPosition() + clippingList.get(mediaId).first, false);
        }
        playWhenReady = false;
    }

    public GlFilterConfig removeFilter(@NonNull GlFilterConfig config, @NonNull GlFilterType type) {
        // Removes the type from the passed config's own map, then builds a new config from that
        // map.
        Map<GlFilterType, FilterConfigs> filterConfigs = config.getConfigs();
        filterConfigs.remove(type);
        return new GlFilterConfig.Builder(filterConfigs).build();
    }

    public void removeMediaSource(String mediaId) {
        removeMediaSource(Collections.singletonList(mediaId));
    }

    /**
     * Each index is computed before its removal, so the player loses the item at the same position
     * as the map. Afterwards it re-seeks to the current item; if that item was removed,
     * toMediaIndex falls back to index 0 and no still is requested.
     */
    public void removeMediaSource(List<String> mediaIds) {
        Log.d(TAG, "removeMediaSource: " + mediaItemList.keySet());
        String previousMediaId = this.curMediaId;
        for (int i = 0; i < mediaIds.size(); i++) {
            if (mediaItemList.containsKey(mediaIds.get(i))) {
                int index = toMediaIndex(mediaIds.get(i));
                mediaItemList.remove(mediaIds.get(i));
                clippingList.remove(mediaIds.get(i));
                sizeList.remove(mediaIds.get(i));
                aspectList.remove(mediaIds.get(i));
                SimpleExoPlayer currentPlayer = player;
                if (currentPlayer != null) {
                    currentPlayer.removeMediaItem(index);
                }
            }
        }
        if (Objects.equals(previousMediaId, this.curMediaId)) {
            String mediaId = this.curMediaId;
            if (mediaId != null) {
                current(mediaId);
            }
        }
    }

    /**
     * A config with no filters.
     */
    public GlFilterConfig resetFilter() {
        return new GlFilterConfig.Builder().build();
    }

    public void resume() {
        Log.d(TAG, "Resume merge video view");
        openVideo();
    }

    public void reverse(String mediaId, Uri uri) {
        Log.d(TAG, "Reverse the media: " + mediaId + ", " + uri.getPath());
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        // Swaps in the new uri and keeps the icon, type and config; the clip and size entries are
        // left unchanged.
        mediaItemList.put(mediaId,
                new GlMediaItem.Builder().setMediaId(mediaId).setMediaUri(uri).setIconUri(mediaItem.getIconUri())
                        .setIconBitmap(mediaItem.getIconBitmap()).setMediaType(mediaItem.getMediaType()).setConfig(mediaItem.getConfig())
                        .build());
        if (player != null) {
            int index = toMediaIndex(mediaId);
            com.google.android.exoplayer2.MediaItem oldItem = player.getMediaItemAt(index);
            com.google.android.exoplayer2.MediaItem.Builder builder = new com.google.android.exoplayer2.MediaItem.Builder();
            builder.setMediaId(mediaId);
            builder.setUri(uri);
            builder.setClipStartPositionMs(oldItem.clippingProperties.startPositionMs);
            builder.setClipEndPositionMs(oldItem.clippingProperties.endPositionMs);
            // The replacement is inserted at the same index before the old one is removed, at
            // index + 1, so the item keeps its place and its clipping window.
            player.addMediaItem(index, builder.build());
            player.removeMediaItem(index + 1);
            current(mediaId);
        }
    }

    /**
     * Maps a clip-relative position to its time-scaled position. The position is first shifted by
     * the clip start. Time outside every scale item plays at scale 1, so the result starts as the
     * unscaled position. Each scale item is clamped to the clip window and walked in order. Items
     * lying wholly before the position swap their length for their scaled length, and the item
     * containing the position does so for the part up to it and returns. Example: clip (1000,
     * 5000), one item 0..2000 at scale 2.0, position 500. The absolute position is 1500 and the
     * item is clamped to 1000..2000, so the result is 500 - 500 + 500 / 2 = 250. The float sum is
     * narrowed back to long by the compound assignment, so fractions of a millisecond are dropped.
     */
    public long scalePresentationTimeMs(String mediaId, long positionMs) {
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            GlFilterConfig config = mediaItem.getConfig();
            if (config != null) {
                Map<GlFilterType, FilterConfigs> filterConfigs = config.getConfigs();
                if (filterConfigs.containsKey(GlFilterType.EDITOR_TIMESCALE)) {
                    FilterConfigs.TimeScaleConfig timeScaleConfig = (FilterConfigs.TimeScaleConfig) filterConfigs.get(GlFilterType.EDITOR_TIMESCALE);
                    // The position is shifted into the media's own timeline so it can be compared
                    // with the scale items, and result starts as the unshifted value.
                    positionMs += clippingList.get(mediaId).first;
                    long result = positionMs - clippingList.get(mediaId).first;

                    for (ScaleItem scaleItem : timeScaleConfig.getItems()) {
                        long start = Math.min(Math.max(scaleItem.getStartPositionMs(), clippingList.get(mediaId).first), clippingList.get(mediaId).second);
                        // A negative end means the item runs to the end of the clip; an end before
                        // the clamped start leaves the item empty.
                        long end = scaleItem.getEndPositionMs() < 0 ? clippingList.get(mediaId).second : scaleItem.getEndPositionMs();
                        end = Math.min(Math.max(end, start), clippingList.get(mediaId).second);
                        long duration = positionMs - start;
                        // A position equal to start or end counts as inside the item, so it
                        // returns at that item. Items after the position change nothing.
                        if (positionMs > end) {
                            // An item wholly before the position: with a clip of (0, 5000), an
                            // item 0..2000 at scale 2 and position 3000, the result is 3000 + 1000
                            // - 2000 = 2000.
                            result += ((end - start) / scaleItem.getTimeScale()) - (end - start);
                        } else if (positionMs >= start) {
                            result += (duration / scaleItem.getTimeScale()) - duration;
                            return result;
                        }
                    }
                    return result;
                }
            }
        }
        // Without a time scale config, the position is returned as given, not shifted by the clip
        // start.
        return positionMs;
    }

    public void seekTo(long positionMs) {
        Log.d(TAG, "Seek to positionMs: " + positionMs);
        seekTo(positionMs, false);
    }

    public void seekTo(long positionMs, boolean toPause) {
        Log.d(TAG, "Seek to positionMs: " + positionMs + ", to pause: " + toPause);
        // The timeline position is walked across the items using unscaled clip lengths. With
        // lengths 4000 and 3000, position 5500 seeks to 1500 in the second item; a position equal
        // to a length stays in that item. Past the total, nothing is sought.
        for (String mediaId : mediaItemList.keySet()) {
            long duration = clippingList.get(mediaId).second - clippingList.get(mediaId).first;
            if (positionMs > duration) {
                positionMs -= duration;
            } else {
                GlMediaItem mediaItem = mediaItemList.get(mediaId);
                if (mediaItem != null) {
                    positionMs = Math.min(Math.max(positionMs, 0L), duration);
                    if (toPause) pause();
                    SimpleExoPlayer currentPlayer = player;
                    if (currentPlayer != null)
                        currentPlayer.seekTo(toMediaIndex(mediaId), positionMs);
                    if (!playWhenReady)
                        updateCurTexture(mediaItem, positionMs + clippingList.get(mediaId).first, true);
                }

                return;
            }
        }
    }

    public void seekTo(String mediaId, long positionMs) {
        Log.d(TAG, "Seek to positionMs: " + positionMs + " for media: " + mediaId);
        seekTo(mediaId, positionMs, false);
    }

    public void seekTo(String mediaId, long positionMs, boolean toPause) {
        Log.d(TAG, "Seek to positionMs: " + positionMs + " for media: " + mediaId + ", to pause: " + toPause);
        GlMediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null) {
            // Clamped to [0, clip length]; the still is taken in the media's own timeline.
            positionMs = Math.min(Math.max(positionMs, 0L), clippingList.get(mediaId).second - clippingList.get(mediaId).first);
            if (toPause) pause();
            SimpleExoPlayer currentPlayer = player;
            if (currentPlayer != null)
                currentPlayer.seekTo(toMediaIndex(mediaId), positionMs);
            if (!playWhenReady)
                updateCurTexture(mediaItem, positionMs + clippingList.get(mediaId).first, true);
        }
    }

    /**
     * A layout pass is requested only when the ratio actually changes.
     */
    public void setAspectRatio(float aspectRatio) {
        Log.d(TAG, "setAspectRatio from " + this.aspectRatio + " to " + aspectRatio);
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setAudioFocusRequest(int audioFocusType) {
        // Only none or one of the gain types is accepted; the type takes effect the next time
        // openVideo requests focus.
        if (audioFocusType != AudioManager.AUDIOFOCUS_NONE && audioFocusType != AudioManager.AUDIOFOCUS_GAIN
                && audioFocusType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                && audioFocusType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                && audioFocusType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            throw new IllegalArgumentException("Illegal audio focus type " + audioFocusType);
        }
        this.audioFocusType = audioFocusType;
    }

    /**
     * Applies a new filter config to an item. A changed clip window restarts the player without a
     * new surface. For images it first re-converts the cached video to the new length, blocking
     * the caller until conversion ends. The current item's render state and aspect are
     * refreshed at once.
     */
    public void setFilter(@NonNull String mediaId, @NonNull GlFilterConfig config) {
        synchronized (this) {
            dumpFilter(mediaId, config);
            GlMediaItem mediaItem = mediaItemList.get(mediaId);
            if (mediaItem != null) {
                Map<GlFilterType, FilterConfigs> filterConfigs = config.getConfigs();
                if (filterConfigs != null) {
                    if (filterConfigs.containsKey(GlFilterType.EDITOR_CLIP)) {
                        FilterConfigs.ClipRange clipConfig = (FilterConfigs.ClipRange) filterConfigs.get(GlFilterType.EDITOR_CLIP);
                        String mimeType = MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri());
                        long durationMs;
                        if (mimeType.startsWith("image/")) {
                            // For images, 10000 ms is the upper bound for the clip end.
                            durationMs = 10000L;
                        } else {
                            durationMs = MediaUtils.getDurationMs(getContext(), mediaItem.getMediaUri());
                        }
                        // Compares the clamped new window with the stored one. A stored image
                        // window of (0, 2000) against a new clip of 0..5000 becomes (0, 5000),
                        // which differs, so a 5-second video is converted.
                        if (Math.max(clipConfig.getStartMs(), 0L) != clippingList.get(mediaId).first
                                || Math.min(clipConfig.getEndMs(), durationMs) != clippingList.get(mediaId).second) {
                            clippingList.put(mediaId, Pair.create(Math.max(clipConfig.getStartMs(), 0L),
                                    Math.min(Math.max(clipConfig.getEndMs(), 100L), durationMs)));
                            if (mimeType.startsWith("image/")) {
                                GlFilterListener listener = new GlFilterListener() {
                                    @Override
                                    public void onCanceled() {
                                        synchronized (mediaKit) {
                                            mediaKit.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onCompleted() {
                                        synchronized (mediaKit) {
                                            mediaKit.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        synchronized (mediaKit) {
                                            mediaKit.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onProgress(double progress) {
                                    }
                                };
                                mediaKit.addRenderListener(listener);
                                // Convert the image again to match the new clip length.
                                synchronized (mediaKit) {
                                    mediaKit.image2Video(mediaItem.getMediaUri(),
                                            cacheDir + File.separator + mediaItem.getMediaId() + ".mp4",
                                            (clippingList.get(mediaId).second - clippingList.get(mediaId).first) * 1000L);
                                    try {
                                        mediaKit.wait();
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                                mediaKit.removeRenderListener(listener);
                            }
                            // Restarts the player with the new clipping and keeps the existing
                            // surface.
                            openVideo(false);
                        }
                    } else if (clippingList.get(mediaId).first > 0L) {
                        // Unclipped, the item plays whole again: a video to its duration, an
                        // image's cached video to the length it was last made with.
                        clippingList.put(mediaId, Pair.create(0L, MediaUtils.getMimeType(getContext(), mediaItem.getMediaUri()).startsWith("image/")
                                ? clippingList.get(mediaId).second - clippingList.get(mediaId).first
                                : MediaUtils.getDurationMs(getContext(), mediaItem.getMediaUri())));
                        openVideo(false);
                    }
                    // The item is rebuilt with the new config; every other field is kept.
                    mediaItemList.put(mediaId,
                            new GlMediaItem.Builder().setMediaId(mediaId).setMediaUri(mediaItem.getMediaUri())
                                    .setIconUri(mediaItem.getIconUri()).setIconBitmap(mediaItem.getIconBitmap())
                                    .setMediaType(mediaItem.getMediaType()).setConfig(config)
                                    .build());
                    if (mediaId.equals(curMediaId)) {
                        // Any running transition is cancelled first because applyFilter replaces
                        // the filter chain; the cancel handler restores the play state.
                        valueAnimator.cancel();
                        applyFilter(mediaId);
                        layoutAspect();
                    }
                    Size size = sizeList.get(mediaId);
                    // Every config change queues the updated item with its size and the current
                    // minimum aspect.
                    onceQueue.enqueue(Pair.create(mediaItemList.get(mediaId),
                            Pair.create(new Size(size.getWidth(), size.getHeight()), minAspect())));
                    // Posted so the blocking render request runs on the main thread, not on the
                    // caller's.
                    getHandler().post(this::requestFilterRender);
                }
            }
        }
    }

    /**
     * Clears all stored items first, so the list holds only the new item.
     */
    public void setMediaSource(GlMediaItem mediaItem) {
        clearMediaSource();
        addMediaSource(mediaItem);
    }

    public void setMediaSource(List<GlMediaItem> mediaItems) {
        clearMediaSource();
        addMediaSource(mediaItems);
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void setOnLoadedListener(OnLoadedListener onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    /**
     * The annotated range is 0.125 to 8.0; the value is only applied while a player exists.
     */
    public void setSpeed(@FloatRange(from = 0.125, to = 8.0) float speed) {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    public void setVolume(float volume) {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setVolume(volume);
        }
        // Stored even without a player, so the next player starts at this volume.
        this.volume = volume;
    }

    /**
     * List mode. It plays at the stored volume, marks the play state and starts the speed polling.
     */
    public void start() {
        Log.d(TAG, "Start to play current media: " + curMediaId);
        playMediaList = true;
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setVolume(volume);
            player.play();
        }
        playWhenReady = true;
        tunningSpeed();
    }

    /**
     * Single-item mode. It switches curMediaId and seeks to the item's start only when the item
     * differs, then plays and starts the speed polling.
     */
    public void start(String mediaId) {
        Log.d(TAG, "Start to play the media: " + mediaId);
        playMediaList = false;
        if (player != null) {
            if (!Objects.equals(mediaId, curMediaId)) {
                curMediaId = mediaId;
                player.seekToDefaultPosition(toMediaIndex(mediaId));
            }
            player.setVolume(volume);
            player.play();
        }
        playWhenReady = true;
        tunningSpeed();
    }

    public void stopPlayback() {
        Log.d(TAG, "Stop playback");
        // The player is released on the calling thread and the surface on the GL thread; with no
        // player, only the play state is cleared.
        if (player != null) {
            releasePlayer();
            queueEvent(this::releaseSurface);
        }
        playWhenReady = false;
    }

    public void suspend() {
        Log.d(TAG, "suspend merge video view");
        // Same release order as stopPlayback but leaves playWhenReady as it is, so a later resume
        // restores it.
        synchronized (this) {
            if (player != null) {
                releasePlayer();
                queueEvent(this::releaseSurface);
            }
        }
    }

    public void tunningSpeed() {
        // Reads the speed at the player position plus the clip start, in microseconds. While
        // playing, it applies that speed and re-posts itself: every 100 ms at speed 2.0, every 400
        // ms at 0.5. When not playing, it resets the speed to 1.0 and stops re-posting.
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            float speed = getSpeed(curMediaId, (currentPlayer.getCurrentPosition() + clippingList.get(curMediaId).first) * 1000);
            if (playWhenReady) {
                setSpeed(speed);
                postDelayed(tunningAction, (long) (DEFAULT_MIN_UPDATE_INTERVAL_MS / speed));
            } else {
                setSpeed(1.0f);
            }
        }
    }

}
