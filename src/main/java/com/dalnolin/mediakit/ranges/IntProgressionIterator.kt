/*
 * Yields first, first+step, and so on up to last, so (1, 5, 2) gives 1, 3, 5. It stops only when
 * it hits last exactly, so last must be reachable from first in whole steps.
 */
package com.dalnolin.mediakit.ranges

import kotlin.collections.IntIterator

internal class IntProgressionIterator(first: Int, last: Int, step: Int) : IntIterator() {
    private val step: Int = step
    private val finalElement: Int = last
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next

        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()

            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
