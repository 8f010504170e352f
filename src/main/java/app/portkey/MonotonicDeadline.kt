/*
 * Tracks a time budget against a monotonic nanosecond clock, clamping what remains to zero and
 * rounding it up to whole milliseconds.
 */
package app.portkey

import kotlin.math.max
import kotlin.math.min

/**
 * The clock is a function, so the internal factory can supply any time source.
 */
class MonotonicDeadline private constructor(
    private val startedNanos: Long,
    private val budgetNanos: Long,
    private val nanoTime: () -> Long,
) {
    fun remainingNanos(): Long =
        max(0L, budgetNanos - (nanoTime() - startedNanos))

    fun expired(): Boolean =
        remainingNanos() == 0L

    fun remainingMillisCeil(): Long {
        val nanos = remainingNanos()
        // Ceiling division: 1 ns and 1,000,000 ns both give 1 ms, and 1,000,001 ns gives 2 ms.
        return if (nanos == 0L) 0L else 1L + ((nanos - 1L) / 1_000_000L)
    }

    fun capMillis(requested: Int): Int =
        min(requested.toLong(), remainingMillisCeil()).coerceAtLeast(0L).toInt()

    companion object {
        fun afterMillis(milliseconds: Long): MonotonicDeadline =
            afterMillis(milliseconds, System::nanoTime)

        internal fun afterMillis(
            milliseconds: Long,
            nanoTime: () -> Long,
        ): MonotonicDeadline {
            val maxMillis = Long.MAX_VALUE / 1_000_000L
            // Capping before multiplying keeps the nanosecond budget from overflowing. A negative
            // input becomes a zero budget that is already expired.
            val budget = milliseconds.coerceAtLeast(0L).coerceAtMost(maxMillis) * 1_000_000L
            return MonotonicDeadline(nanoTime(), budget, nanoTime)
        }
    }
}
