package com.dalnolin.mediakit.reflect

import kotlin.reflect.KCallable

/**
 * isSuspend is marked override, so a supertype already declares it; the modifier flags below are
 * first declared here.
 */
public interface FunctionDescriptor<out R> : KCallable<R>, Function<R> {
    /**
     * Returns `true` if this declaration refers to a `suspend fun`.
     */
    public override val isSuspend: Boolean

    /**
     * Returns `true` if the function is annotated with the `inline` modifier.
     */
    public val isInline: Boolean

    /**
     * Returns `true` if the function is annotated with the `external` modifier.
     */
    public val isExternal: Boolean

    /**
     * Returns `true` if the function is annotated with the `operator` modifier.
     */
    public val isOperator: Boolean

    /**
     * Returns `true` if the function is annotated with the `infix` modifier.
     */
    public val isInfix: Boolean
}
