/*
 * Checks IntRange, IntProgression and the Ranges helpers for iteration, equality, string form,
 * empty ranges and coercion.
 */
package com.dalnolin.mediakit.ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {

    @Test
    fun rangesIterateCompareAndPrint() {
        assertEquals(listOf(1, 2, 3, 4, 5), IntRange(1, 5).toList())
        assertEquals("1..5", IntRange(1, 5).toString())
        assertTrue(3 in IntRange(1, 5))
        assertEquals(listOf(5, 4, 3), Ranges.downTo(5, 3).toList())
        assertEquals(listOf(1, 4, 7), IntProgression.fromClosedRange(1, 8, 3).toList())
        // A start above the end gives an empty range, equal to EMPTY and with the same hash.
        assertEquals(emptyList<Int>(), IntRange(5, 1).toList())
        assertEquals(IntRange.EMPTY, IntRange(5, 1))
        assertEquals(IntRange.EMPTY.hashCode(), IntRange(5, 1).hashCode())
        assertNotEquals(IntRange(1, 2), IntRange(1, 3))
        with(Ranges) {
            assertEquals(IntRange(0, 2), 0 until 3)
            // No Int lies below Int.MIN_VALUE, so this range is empty.
            assertEquals(IntRange.EMPTY, 0 until Int.MIN_VALUE)
        }
        // A one-element iterator throws NoSuchElementException on its second next.
        val it = IntRange(1, 1).iterator()
        it.next()
        assertFalse(it.hasNext())
        assertThrows(NoSuchElementException::class.java) { it.next() }
    }

    @Test
    fun coerceMaxAndMin() {
        assertEquals(5, Ranges.coerceIn(7, 0, 5))
        assertEquals(0, Ranges.coerceIn(-1, 0, 5))
        assertEquals(3, Ranges.coerceIn(3, 0, 5))
        // A minimum above the maximum is rejected.
        assertThrows(IllegalArgumentException::class.java) { Ranges.coerceIn(5, 3, 1) }
        assertEquals(4, Ranges.maxOf(4, 2))
        assertEquals(2L, Ranges.minOf(4L, 2L))
    }
}
