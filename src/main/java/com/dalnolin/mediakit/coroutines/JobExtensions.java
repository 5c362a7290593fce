/*
 * Java-callable wrappers for cancelling a context, job or future, checking that a context is still
 * active and creating a job handle. Each *Default variant reads a bit mask, and bit 1 replaces the
 * first optional argument with null before forwarding, mirroring Kotlin default arguments.
 */
package com.dalnolin.mediakit.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static forwards to kotlinx.coroutines' job functions (JobKt); no method here adds logic.
 */
public final class JobExtensions {
    /**
     * cancellationException may be null and is handed to JobKt.cancel as is.
     */
    public static final void cancel(@NotNull CoroutineContext context, @Nullable CancellationException cancellationException) {
        JobKt.cancel(context, cancellationException);
    }

    public static void cancelDefault(CoroutineContext context, CancellationException cancellationException, int mask, Object marker) {
        // Bit 1 set discards any given exception, so the cancel carries no cause.
        if ((mask & 1) != 0) cancellationException = null;
        JobKt.cancel(context, cancellationException);
    }

    /**
     * Cancels the future when the continuation is cancelled.
     */
    public static final void cancelFuture(@NotNull CancellableContinuation<?> continuation, @NotNull Future<?> future) {
        JobKt.cancelFutureOnCancellation(continuation, future);
    }

    public static final void cancelJob(@NotNull Job job) {
        // Passing null cancels the job with a default cancellation exception.
        job.cancel(null);
    }

    public static final void ensureActive(@NotNull CoroutineContext context) {
        // Throws the job's CancellationException when the context's job is no longer active, and
        // does nothing when the context has no job.
        JobKt.ensureActive(context);
    }

    @NotNull
    public static final CompletableJob toHandle(@Nullable Job job) {
        // Creates a new active job that is a child of the given job, or a root job when job is
        // null.
        return JobKt.Job(job);
    }

    public static CompletableJob toHandleDefault(Job job, int mask, Object marker) {
        // Bit 1 forces a root job with no parent.
        if ((mask & 1) != 0) job = null;
        return JobKt.Job(job);
    }
}
