/*
 * Exercises CoroutineBuilders and JobExtensions by handing them suspend lambdas cast to the
 * two-argument function that such a lambda is at runtime. One test launches a lazy job and a
 * long-running job in a scope with its own parent job. It then runs a blocking block that joins
 * the lazy job and takes a value computed on another dispatcher. Finally it cancels the scope and
 * checks that the long job ends cancelled and that ensureActive throws.
 */
package com.dalnolin.mediakit.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class CoroutinesTest {

    /**
     * At runtime the lambda takes the scope and a continuation and returns either its result or
     * the suspension marker, which is the shape the builders invoke.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> block(b: suspend CoroutineScope.() -> T) = b as Function2<CoroutineScope, Continuation<T>, Any?>

    @Test
    fun buildersStartJoinAndCancel() {
        val parent = JobExtensions.toHandle(null)
        val scope = CoroutineScope(parent + Dispatchers.Default)
        var ran = false
        val lazy = CoroutineBuilders.launch(scope, EmptyCoroutineContext, CoroutineStart.LAZY, block { ran = true })
        assertFalse(lazy.isActive)
        // mask bit 2 replaces LAZY with the default start
        val long = CoroutineBuilders.launchDefault(scope, EmptyCoroutineContext, CoroutineStart.LAZY, block { delay(60_000) }, 2, null)
        assertTrue(long.isActive)

        val result = CoroutineBuilders.runBlocking(EmptyCoroutineContext, block {
            lazy.join()
            // The continuation of this block goes straight to withContext, whose return value is
            // either 42 at once or the suspension marker, with 42 delivered on resumption.
            suspendCoroutineUninterceptedOrReturn<Int> { CoroutineBuilders.withContext(Dispatchers.IO, block { 42 }, it) }
        })
        assertTrue(ran)
        assertEquals(42, result)

        // Cancelling the scope's job reaches the long job launched in it, so its 60 s delay ends
        // early and the join below returns.
        JobExtensions.cancel(scope.coroutineContext, null)
        CoroutineBuilders.runBlocking(EmptyCoroutineContext, block { long.join() })
        assertTrue(long.isCancelled)
        assertThrows(CancellationException::class.java) { JobExtensions.ensureActive(scope.coroutineContext) }
    }
}
