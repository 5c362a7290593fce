/*
 * Static Int and Long helpers for clamping, min and max, descending progressions and half-open
 * ranges, each marked @JvmStatic for Java callers.
 */
package com.dalnolin.mediakit.ranges

internal object Ranges : RangesBase() {

    @JvmStatic
    fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
        // Clamps the value into [minimumValue, maximumValue], so coerceIn(12, 0, 10) gives 10. If
        // the range is inverted, it throws instead of picking a bound.
        if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum " +
                "$maximumValue is less than minimum $minimumValue.")
        return when {
            value < minimumValue -> minimumValue
            value > maximumValue -> maximumValue
            else -> value
        }
    }

    @JvmStatic
    fun maxOf(a: Int, b: Int): Int {
        return if (a >= b) a else b
    }

    @JvmStatic
    fun maxOf(a: Long, b: Long): Long {
        return if (a >= b) a else b
    }

    @JvmStatic
    fun minOf(a: Int, b: Int): Int {
        return if (a <= b) a else b
    }

    @JvmStatic
    fun minOf(a: Long, b: Long): Long {
        return if (a <= b) a else b
    }

    @JvmStatic
    fun downTo(start: Int, end: Int): IntProgression =
        IntProgression.fromClosedRange(start, end, -1)

    @JvmStatic
    infix fun Int.until(to: Int): IntRange {
        // Computing to - 1 would overflow at Int.MIN_VALUE, so that case returns EMPTY. Otherwise
        // 3 until 6 is 3..5.
        return if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(this, to - 1)
    }
}
