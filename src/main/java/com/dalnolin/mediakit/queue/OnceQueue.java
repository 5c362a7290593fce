package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.render.gl.GlMediaItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A FrameQueue that grabs each item once for the latest request: requests for an item made while
 * an earlier one waits replace it (the view enqueues on every filter change).
 */
public class OnceQueue extends FrameQueue {
    private final Map<String, Pair<GlMediaItem, Pair<Size, Float>>> pending = new ConcurrentHashMap<>();

    public OnceQueue(Context context) {
        super(context);
    }

    @Override
    public void enqueue(Pair<GlMediaItem, Pair<Size, Float>> entry) {
        String id = entry.first.getMediaId();
        // put returns null only when no request for this id was waiting, so only then is a task
        // scheduled; later calls just replace the entry that task will pick up.
        if (pending.put(id, entry) == null) {
            executor.execute(() -> {
                // Removing rather than reading lets the next enqueue for this id schedule a fresh
                // task.
                Pair<GlMediaItem, Pair<Size, Float>> latest = pending.remove(id);
                if (latest != null) grab(latest);
            });
        }
    }
}
