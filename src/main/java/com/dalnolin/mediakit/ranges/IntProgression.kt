package com.dalnolin.mediakit.ranges

/**
 * A progression of values of type `Int`; [last] is the last value reached from [first] in [step]
 * increments without passing the given end.
 */
public open class IntProgression internal constructor(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {

    val first: Int = start

    val last: Int = when {
        // Example: first 1, end 9, step 3: (9 - 1) mod 3 is 2, so last is 7, giving 1, 4, 7.
        step > 0 && start <= endInclusive -> endInclusive - differenceModulo(endInclusive, start, step)
        // Same for a downward step: first 9, end 1, step -3 gives last 3.
        step < 0 && start >= endInclusive -> endInclusive + differenceModulo(start, endInclusive, -step)
        else -> endInclusive
    }

    // (a - b) mod c without overflowing a - b.
    private fun differenceModulo(a: Int, b: Int, c: Int): Int = Math.floorMod(Math.floorMod(a, c) - Math.floorMod(b, c), c)

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    companion object {
        public fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}
