/*
 * Tests MergeManager's render loop and its frame choice under Robolectric. The waitingManager
 * helper gives the manager a reflectively built shared EGL context, an executor whose threads are
 * recorded, and a callback that returns STATE_STOP on every event. It then adds sources and blocks
 * until the first executor thread is parked. The first two tests then play or release and wait for
 * the callback's onStart to open a latch. The last test fills decoderStates by hand and calls
 * findNextFrame directly.
 */
package com.dalnolin.mediakit.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MergeManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the executor's thread factory so waitingManager can watch the state of the first
     * thread it creates.
     */
    private final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch renderLoopEnded = new CountDownLatch(1);

    /** A manager on a shared GL context whose render loop is waiting to be played. */
    private MergeManager waitingManager(List<ClipSource> sources) throws InterruptedException {
        // EGLContext has no public constructor, so one is built through ReflectionHelpers from its
        // constructor that takes a long handle.
        android.opengl.EGLContext shared = ReflectionHelpers.callConstructor(android.opengl.EGLContext.class, ClassParameter.from(long.class, 1L));
        MergeManager manager = new MergeManager(shared, new Size(64, 64));
        manager.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            threads.add(thread);
            return thread;
        });
        manager.setCallback(new MergeManager.DecodeCallback() {
            @Override public int onStart() { renderLoopEnded.countDown(); return STATE_STOP; }
            @Override public int onTextureAdded(int texture, int position) { return STATE_STOP; }
            @Override public int onFrameMixed(int texture, long presentationTimeUs) { return STATE_STOP; }
            @Override public int onTextureRemoved(int texture) { return STATE_STOP; }
        });
        // After the sources are added, the loop below polls every 10 ms, with no time limit, until
        // the first executor thread exists and is in WAITING state.
        manager.addSources(context, sources);
        while (threads.isEmpty() || threads.get(0).getState() != Thread.State.WAITING) Thread.sleep(10);
        return manager;
    }

    /**
     * The file under /sdcard is never created; primary marks the clip as the main one.
     */
    private static ClipSource clip(String name, boolean primary) {
        return new ClipSource.Builder().setUri(Uri.fromFile(new File("/sdcard/" + name))).setPrimary(primary).build();
    }

    /** A main clip that cannot be read ends the preview instead of leaving it waiting for a frame. */
    @Test
    public void playingAnUnreadableMainClipEndsTheRenderLoop() throws Exception {
        MergeManager manager = waitingManager(Collections.singletonList(clip("missing.mp4", true)));

        manager.play();

        // Waits at most 10 s for onStart, which counts the latch down once.
        assertTrue("the render loop never ended", renderLoopEnded.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void releaseEndsARenderLoopThatWasNeverPlayed() throws Exception {
        MergeManager manager = waitingManager(Collections.emptyList());

        manager.release();

        assertTrue("the render loop never ended", renderLoopEnded.await(10, TimeUnit.SECONDS));
    }

    /** The main clip's first frame at 0 is mixed alone: an overlay not yet started (also at 0) is not. */
    @Test
    public void onlyDecodingSourcesAreMixed() {
        // Built without a shared context and never started, so only findNextFrame runs, on states
        // filled in by hand.
        MergeManager manager = new MergeManager(new Size(64, 64));
        ClipSource main = clip("main.mp4", true);
        ClipSource overlay = clip("overlay.mp4", false);
        // Both entries carry time 0 us; only the main clip is in STATE_DECODING, while the overlay
        // is STATE_IDLE with -1 in its first slot.
        manager.decoderStates.put(main, Pair.create(Pair.create(5, 0L), MergeManager.DecodeCallback.STATE_DECODING));
        manager.decoderStates.put(overlay, Pair.create(Pair.create(-1, 0L), MergeManager.DecodeCallback.STATE_IDLE));

        Pair<Long, List<ClipSource>> next = manager.findNextFrame();

        // The result pairs the earliest time, 0, with the clips to mix at that time, which is the
        // main clip alone.
        assertEquals(Pair.create(0L, Collections.singletonList(main)), next);
    }
}
