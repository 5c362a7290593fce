/*
 * Saves the first and last frames of each media item's trimmed range as JPEG files, off the
 * caller's thread. enqueue hands each entry to a single-thread executor. grab works out the range
 * from the item's clip config and the media duration, frameAt fetches and fits each frame, and
 * save writes it. Grabs run one at a time in enqueue order.
 */
package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.filter.FilterConfigs;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.util2.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Grabs, on a background thread, the first and last frame of each enqueued item's clip window
 * and stores them as frame_cache/frame_[id]_head.jpg and _tail.jpg in the external cache, where
 * the view's transitions read them. Each entry is (item, (frame size, aspect)); the frames are
 * scaled to the size and centre-cropped to the aspect when it is a real one.
 */
public class FrameQueue {
    private static final String TAG = "FrameQueue";
    protected final Context context;
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FrameQueue(Context context) {
        this.context = context;
    }

    public void enqueue(Pair<GlMediaItem, Pair<Size, Float>> entry) {
        executor.execute(() -> grab(entry));
    }

    protected void grab(Pair<GlMediaItem, Pair<Size, Float>> entry) {
        GlMediaItem item = entry.first;
        File dir = new File(context.getExternalCacheDir(), "frame_cache");
        dir.mkdirs();
        // Without a clip config the range is the whole media, from 0 to its duration.
        long startMs = 0, endMs = MediaUtils.getDurationMs(context, item.getMediaUri());
        GlFilterConfig config = item.getConfig();
        if (config != null && config.getConfigs().get(GlFilterType.EDITOR_CLIP) instanceof FilterConfigs.ClipRange) {
            FilterConfigs.ClipRange clip = (FilterConfigs.ClipRange) config.getConfigs().get(GlFilterType.EDITOR_CLIP);
            // A clip is clamped so it starts no earlier than 0 and ends no later than the
            // duration.
            startMs = Math.max(clip.getStartMs(), 0L);
            endMs = Math.min(clip.getEndMs(), endMs);
        }
        save(frameAt(item, startMs, entry.second.first, entry.second.second), new File(dir, "frame_" + item.getMediaId() + "_head.jpg"));
        // The tail is taken 1 ms before the end but never before the start: a 2000–5000 ms clip
        // gives 2000 and 4999.
        save(frameAt(item, Math.max(startMs, endMs - 1), entry.second.first, entry.second.second), new File(dir, "frame_" + item.getMediaId() + "_tail.jpg"));
    }

    /**
     * The frame at the time in the media (ms), or the image itself; null when none can be had.
     */
    public Bitmap frameAt(GlMediaItem item, long positionMs, Size size, float aspect) {
        Bitmap frame;
        // Images are decoded from the Uri's path, and the position is ignored.
        if (MediaUtils.getMimeType(context, item.getMediaUri()).startsWith("image/")) {
            frame = BitmapFactory.decodeFile(item.getMediaUri().getPath());
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, item.getMediaUri());
                // The position is converted to microseconds; the closest sync frame is returned,
                // so the frame may come from slightly before or after it.
                frame = retriever.getFrameAtTime(positionMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (RuntimeException e) {
                Log.w(TAG, "No frame of " + item.getMediaUri() + " at " + positionMs + " ms", e);
                frame = null;
            } finally {
                try {
                    // Release failures are ignored so they cannot hide the frame or the earlier
                    // error.
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        if (frame == null) return null;
        // Scaling stretches to the exact size; any aspect change comes from the crop below.
        Bitmap scaled = Bitmap.createScaledBitmap(frame, size.getWidth(), size.getHeight(), true);
        // A non-positive or huge aspect means no crop.
        if (aspect <= 0f || aspect >= Integer.MAX_VALUE) return scaled;
        int width = scaled.getWidth(), height = scaled.getHeight();
        // Crops centrally: 1000×500 with aspect 1 gives a 500-wide crop from x 250, and 500×1000
        // gives a 500-high crop from y 250.
        if (width * 1f / height > aspect) {
            int w = Math.max(1, Math.round(height * aspect));
            return Bitmap.createBitmap(scaled, (width - w) / 2, 0, w, height);
        } else {
            int h = Math.max(1, Math.round(width / aspect));
            return Bitmap.createBitmap(scaled, 0, (height - h) / 2, width, h);
        }
    }

    private static void save(Bitmap bitmap, File file) {
        // A null frame writes nothing, so any earlier file stays; otherwise the file is
        // overwritten at quality 90.
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
        }
    }
}
