package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.render.gl.GlMediaItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Grabs the still shown while paused: each entry is (item, (size, position in the media in ms)).
 * Only the latest request is served; the callback gets the bitmap on the worker thread.
 */
public class TextureQueue {
    public interface Callback {
        void onFrame(Bitmap bitmap);
    }

    private final FrameQueue grabber;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicReference<Pair<GlMediaItem, Pair<Size, Long>>> latest = new AtomicReference<>();
    private volatile Callback callback;

    public TextureQueue(Context context) {
        grabber = new FrameQueue(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void enqueue(Pair<GlMediaItem, Pair<Size, Long>> entry) {
        // Only the call that finds the slot empty schedules a task; later calls overwrite the
        // slot, so the worker serves the newest request.
        if (latest.getAndSet(entry) == null) {
            executor.execute(() -> {
                // The slot is cleared before the grab, so a request arriving during a slow grab
                // schedules one more task.
                Pair<GlMediaItem, Pair<Size, Long>> request = latest.getAndSet(null);
                if (request == null) return;
                Bitmap bitmap = grabber.frameAt(request.first, request.second.second, request.second.first, 0f);
                // Read once so a setCallback between the check and the call cannot slip a null in.
                Callback current = callback;
                // A null bitmap is dropped without calling back.
                if (current != null && bitmap != null) current.onFrame(bitmap);
            });
        }
    }
}
