/*
 * Runs export jobs of MediaKit and MediaComposer under Robolectric, on media that exists only as
 * tracks and metadata registered with the shadow extractor and retriever. Each test attaches an
 * Events recorder and starts a job. It then calls last() to block until a completed, canceled or
 * failed callback arrives, and reads the final event. The shadow encoder gives no output, so
 * composition jobs end in failure. After that failure the tests check the plan kept in the
 * composer's current ImageComposer task: output size, clip window, and the clamped text, mosaic
 * and speed ranges. ImageComposer.textFrame is also tested on its own for entry animations.
 */
package com.dalnolin.mediakit.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Range;
import android.util.Size;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.filter.FilterConfigs;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.render.text.GlTextAnimationType;
import com.dalnolin.mediakit.text.TextTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaComposerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the callbacks of one job; ended opens on its last one. */
    static class Events implements GlFilterListener, MediaComposer.Listener {
        /**
         * Synchronized because callbacks may add to the list from a job thread while the test
         * thread reads it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Counted down only by the three ending callbacks, never by progress.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Runs after each progress event is recorded; it does nothing unless a test replaces it.
         */
        Runnable onProgress = () -> { };
        volatile Exception error;

        @Override public void onProgress(double progress) { events.add("progress"); onProgress.run(); }
        @Override public void onCompleted() { events.add("completed"); ended.countDown(); }
        @Override public void onCanceled() { events.add("canceled"); ended.countDown(); }
        /**
         * The exception is stored before the latch opens, so a test that reads error after last()
         * sees it.
         */
        @Override public void onFailed(Exception e) { error = e; events.add("failed"); ended.countDown(); }

        /**
         * Each ending callback adds its event before counting down, so the list is not empty once
         * the await succeeds; the 20 s timeout fails the test instead of hanging it.
         */
        String last() throws InterruptedException {
            assertTrue("the job never ended", ended.await(20, TimeUnit.SECONDS));
            return events.get(events.size() - 1);
        }
    }

    /**
     * Registers one AAC track for song.m4a in the cache dir, 44100 Hz stereo and 1 s long, whose
     * sample data is the given bytes; the file itself is never written.
     */
    private Uri audioSource(byte[] samples) {
        Uri uri = Uri.fromFile(new File(context.getCacheDir(), "song.m4a"));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, samples);
        return uri;
    }

    /**
     * MediaKit.instance is shared across calls, so earlier listeners are cleared first and only
     * this recorder hears the job.
     */
    private Events listen() {
        Events events = new Events();
        MediaKit.instance(context).clearRenderListeners();
        MediaKit.instance(context).addRenderListener(events);
        return events;
    }

    @Test
    public void snapAudioCopiesTheAudioSamplesIntoTheOutput() throws Exception {
        byte[] samples = {1, 2, 3, 4, 5, 6, 7, 8};
        Uri uri = audioSource(samples);
        File out = new File(context.getCacheDir(), "audio.mp4");
        Events events = listen();

        MediaKit.instance(context).snapAudio(uri, out.getPath());

        assertEquals("completed", events.last());
        // The output file is compared byte for byte with the eight registered sample bytes.
        assertArrayEquals(samples, Files.readAllBytes(out.toPath()));
    }

    /** GlMergeVideoView asks for a 2 s clip of an image (in microseconds): 30 frames a second. */
    @Test
    public void imageBecomesATwoSecondClip() throws Exception {
        File image = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 64x48 ARGB bitmap, saved as PNG at quality 100.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Events events = listen();

        // The duration is in microseconds: 2_000_000 is 2 s.
        MediaKit.instance(context).image2Video(Uri.fromFile(image), new File(context.getCacheDir(), "photo.mp4").getPath(), 2_000_000L);

        assertEquals("failed", events.last()); // the shadow encoder gives no output at the end
        // 2 s at 30 frames a second is 60 frames, one progress event each; the ints widen to
        // doubles, so the delta of 1 accepts 59 to 61.
        assertEquals(60, Collections.frequency(events.events, "progress"), 1); // 33333 us apart
    }

    @Test
    public void cancelDuringAJobEndsItWithOnCanceled() throws Exception {
        Uri uri = audioSource(new byte[]{1, 2, 3});
        Events events = listen();
        // Cancelling from the first progress callback makes the job end with canceled instead of
        // completed.
        events.onProgress = () -> MediaKit.instance(context).cancel();

        MediaKit.instance(context).snapAudio(uri, new File(context.getCacheDir(), "audio.mp4").getPath());

        assertEquals("canceled", events.last());
    }

    @Test
    public void exportFailsWhenASourceCannotBeRead() throws Exception {
        Events events = listen();
        // The uri points at missing.mp4 in the cache dir, which no test writes.
        GlMediaItem item = new GlMediaItem.Builder().setMediaId("0")
                .setMediaUri(Uri.fromFile(new File(context.getCacheDir(), "missing.mp4"))).build();

        MediaKit.instance(context).setFilter(Collections.singletonList(item), new File(context.getCacheDir(), "out.mp4").getPath());

        assertEquals("failed", events.last());
        // The failure comes before any progress event is sent.
        assertEquals(Collections.singletonList("failed"), events.events);
    }

    /** A 5 s 1920x1080 video. */
    private Uri videoClip() {
        // A video track with one sample byte, plus retriever metadata giving a 5000 ms duration
        // and the video/mp4 mime.
        Uri uri = Uri.fromFile(new File(context.getCacheDir(), "clip.mp4"));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, new byte[]{0});
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        return uri;
    }

    /**
     * A 5 s 1920x1080 video clipped to 1..9 s, with one text from 0 to the end, on a 3:4 canvas.
     */
    @Test
    public void exportPlanClampsTimesAndTakesTheCanvasRatio() throws Exception {
        Uri uri = videoClip();
        // The end of -1 ms is expected to resolve to the clip end, 5 s.
        TextItem text = new TextItem.Builder().setText("hello").setStartPositionMs(0).setEndPositionMs(-1).build();
        // The clip asks for 1000..9000 ms of a 5000 ms video, on a canvas whose width is 0.75 of
        // its height.
        GlFilterConfig config = new GlFilterConfig.Builder().setClipRange(1000, 9000).setCanvas(0.75f)
                .addText(Collections.singletonList(text)).build();
        MediaComposer composer = new MediaComposer();
        Events events = new Events();
        composer.setListener(events);
        composer.setInputs(context, Collections.singletonList(new GlMediaItem.Builder().setMediaId("0").setMediaUri(uri).setConfig(config).build()));
        composer.setOutputPath(new File(context.getCacheDir(), "out.mp4").getPath());

        // composeImages builds the plan, then fails because the shadow encoder gives nothing.
        composer.composeImages();

        // The shadow encoder never gives output: the job must fail, not wait forever.
        assertEquals("failed", events.last());
        assertEquals("The encoder gave no output", events.error.getMessage());

        // currentTask still holds the ImageComposer after the failure. 1072 is 1080 rounded down
        // to a multiple of 16, and 1072 / 0.75 is about 1429, for which 1440 is the expected
        // multiple of 16.
        ImageComposer task = (ImageComposer) composer.currentTask;
        // 3:4 canvas: 1440x1920, then the encode size caps the short side at 1080 (multiple of 16)
        assertEquals(new Size(1072, 1440), task.outputSize);
        ExportTrack track = task.tracks.get(0);
        // The start is 1 s as asked, and the 9 s end is cut to the 5 s media length, leaving 4 s.
        assertEquals(1_000_000L, track.getClipStartUs());
        assertEquals(5_000_000L, track.getClipEndUs());
        assertEquals(4_000_000L, track.getDurationUs());
        TextTrack textTrack = track.getTextTracks().get(1);
        // The text's 0 ms start and -1 end are both pulled into the clip window, 1 s to 5 s.
        assertEquals(Arrays.asList(1_000_000L, 5_000_000L), Arrays.asList(textTrack.getStartPositionUs(), textTrack.getEndPositionUs()));
    }

    /** A mosaic and a speed change that end at 0.5 s, before the clip (trimmed later) starts at 1 s. */
    @Test
    public void exportClampsItemsThatEndBeforeTheClipStart() throws Exception {
        Uri uri = videoClip();
        Map<GlFilterType, FilterConfigs> configs = new LinkedHashMap<>();
        // The clip is 1000..4000 ms; the mosaic and the 2x speed item below both end at 500 ms,
        // before the clip starts.
        configs.put(GlFilterType.EDITOR_CLIP, new FilterConfigs.ClipRange(1000, 4000));
        configs.put(GlFilterType.EDITOR_MOSAIC, new FilterConfigs.MosaicConfig(Collections.singletonList(
                new MosaicItem.Builder().setType(GlFilterType.EDITOR_MOSAIC).setPaths(Collections.emptyList()).setEndPositionMs(500).build())));
        configs.put(GlFilterType.EDITOR_TIMESCALE, new FilterConfigs.TimeScaleConfig(Collections.singletonList(
                new ScaleItem.Builder().setTimeScale(2f).setEndPositionMs(500).build())));
        MediaComposer composer = new MediaComposer();
        Events events = new Events();
        composer.setListener(events);
        composer.setInputs(context, Collections.singletonList(new GlMediaItem.Builder().setMediaId("0").setMediaUri(uri)
                .setConfig(new GlFilterConfig.Builder(configs).build()).build()));
        composer.setOutputPath(new File(context.getCacheDir(), "out.mp4").getPath());

        composer.composeImages();

        assertEquals("failed", events.last());
        assertEquals("The encoder gave no output", events.error.getMessage());
        ExportTrack track = ((ImageComposer) composer.currentTask).tracks.get(0);
        // Both ranges collapse to the single point 1_000_000 us, the clip start, instead of
        // keeping 0..500 ms.
        assertEquals(Range.create(1_000_000L, 1_000_000L), track.mosaics.get(0).second.second);
        assertEquals(Range.create(1_000_000L, 1_000_000L), track.timeScales.get(0).second);
    }

    /**
     * A 2000 ms entry animation on a text shown from 1 s to 9 s.
     */
    private static TextTrack animated(GlTextAnimationType type) {
        return new TextTrack.Builder().setText("hello").setAnimation(type).setAnimationDurationMs(2000)
                .setStartPositionUs(1_000_000L).setEndPositionUs(9_000_000L).build();
    }

    /** What export draws of a text each frame: its entry animation from its start, then the text still. */
    @Test
    public void textEntryAnimationsRunOverTheirDurationThenHoldStill() {
        long[] times = {1_000_000L, 2_000_000L, 3_000_000L, 8_000_000L}; // start, middle, end, later
        for (int i = 0; i < times.length; i++) {
            // The progress at these times is 0, 0.5, then 1 from 3 s on: i / 2, capped at 1.
            float progress = Math.min(i / 2f, 1f);
            // Fade alpha and the wipe's clip[2] both equal the progress itself.
            assertEquals(progress, ImageComposer.textFrame(animated(GlTextAnimationType.FADE_IN_I), times[i]).alpha, 0.001f);
            assertEquals(progress, ImageComposer.textFrame(animated(GlTextAnimationType.WIPE_LEFT_IN), times[i]).clip[2], 0.001f);
            // The slide offset dx moves from -1 to 0 as the progress goes from 0 to 1.
            assertEquals(progress - 1f, ImageComposer.textFrame(animated(GlTextAnimationType.SLIDE_LEFT_IN), times[i]).dx, 0.001f);
            // The typer shows 0 characters at the start and 2 at the middle, then
            // Integer.MAX_VALUE once the animation is over, the same value the still text has.
            assertEquals(i < 2 ? 2 * i : Integer.MAX_VALUE, ImageComposer.textFrame(animated(GlTextAnimationType.TYPER_I), times[i]).chars);
            // NONE gives the same frame at every time: alpha, scale and clip[2] of 1, with no
            // offset and no rotation.
            ImageComposer.TextFrame still = ImageComposer.textFrame(animated(GlTextAnimationType.NONE), times[i]);
            assertEquals(Arrays.asList(1f, 0f, 0f, 1f, 1f, Integer.MAX_VALUE),
                    Arrays.asList(still.alpha, still.dx, still.rotate, still.scale, still.clip[2], still.chars));
        }
    }

    @Test
    public void dumpFiltersLogsEachItemsConfig() {
        // A square canvas is the only config of media 7.
        GlMediaItem item = new GlMediaItem.Builder().setMediaId("7").setConfig(new GlFilterConfig.Builder().setCanvas(1f).build()).build();

        MediaKit.instance(context).dumpFilters(Collections.singletonList(item));

        // ShadowLog keeps messages by tag; the first MediaKit message names the media id, then
        // lists EDITOR_CANVAS.
        String log = org.robolectric.shadows.ShadowLog.getLogsForTag("MediaKit").get(0).msg;
        assertTrue(log, log.startsWith("Set filter for media: 7\nEDITOR_CANVAS: "));
    }
}
