package com.dalnolin.mediakit.coroutines;

import com.dalnolin.mediakit.suspend.CoroutineContext;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static forwards to Jobs and FutureJobs; no method here adds logic.
 */
public final class JobExtensions {
    /**
     * cancellationException may be null and is handed to Jobs as is.
     */
    public static final void cancel(@NotNull CoroutineContext context, @Nullable CancellationException cancellationException) {
        Jobs.cancel(context, cancellationException);
    }

    public static void cancelDefault(CoroutineContext context, CancellationException cancellationException, int mask, Object marker) {
        Jobs.cancelDefault(context, cancellationException, mask, marker);
    }

    /**
     * Forwards to FutureJobs, unlike the other methods, which go to Jobs.
     */
    public static final void cancelFuture(@NotNull CancellableContinuation<?> continuation, @NotNull Future<?> future) {
        FutureJobs.cancelFuture(continuation, future);
    }

    public static final void cancelJob(@NotNull Job job) {
        Jobs.cancelJob(job);
    }

    public static final void ensureActive(@NotNull CoroutineContext context) {
        Jobs.ensureActive(context);
    }

    @NotNull
    public static final JobHandle toHandle(@Nullable Job job) {
        return Jobs.toHandle(job);
    }

    public static JobHandle toHandleDefault(Job job, int mask, Object marker) {
        return Jobs.toHandleDefault(job, mask, marker);
    }
}
