package com.dalnolin.mediakit.coroutines;

import com.dalnolin.mediakit.core.Unit;
import com.dalnolin.mediakit.functions.Function2;
import com.dalnolin.mediakit.suspend.Continuation;
import com.dalnolin.mediakit.suspend.CoroutineContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static entry points that only forward to ScopeBuilders and BlockingBuilders; they add no logic
 * of their own.
 */
public final class CoroutineBuilders {
    @NotNull
    public static final Job start(@NotNull CoroutineScope scope, @NotNull CoroutineContext context, @NotNull CoroutineStart start, @NotNull Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        return ScopeBuilders.start(scope, context, start, block);
    }

    /**
     * The mask and marker are passed unchanged to ScopeBuilders.startDefault.
     */
    public static Job startDefault(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object marker) {
        return ScopeBuilders.startDefault(scope, context, start, block, mask, marker);
    }

    @Nullable
    public static final <T> Object call(@NotNull CoroutineContext context, @NotNull Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block, @NotNull Continuation<? super T> continuation) {
        return ScopeBuilders.call(context, block, continuation);
    }

    /**
     * Goes to BlockingBuilders rather than ScopeBuilders and returns the value directly instead of
     * through a continuation.
     */
    public static final <T> T run(@NotNull CoroutineContext context, @NotNull Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) {
        return BlockingBuilders.run(context, block);
    }

    /**
     * The mask and marker are passed unchanged to BlockingBuilders.runDefault.
     */
    public static Object runDefault(CoroutineContext context, Function2 block, int mask, Object marker) {
        return BlockingBuilders.runDefault(context, block, mask, marker);
    }
}
