/*
 * Sliding-window send limiter that keeps the send times inside the window, oldest first. Every
 * public method prunes expired times first and is synchronized on the instance. Callers check
 * canSend or nextDelayMillis, call recordSent after sending, and can persist snapshotTimestamps to
 * rebuild the limiter later.
 */
package com.tordavex.app.health.domain

import kotlin.math.max

class RateLimiter(
    initialTimestampsMillis: List<Long> = emptyList(),
    val maxRequestsPerHour: Int = MAX_REQUESTS_PER_HOUR,
    val windowMillis: Long = WINDOW_MILLIS,
) {
    /**
     * Sorting puts the oldest time at the front, so pruning only has to look at the head.
     */
    private val timestamps = ArrayDeque(initialTimestampsMillis.sorted())

    @Synchronized
    fun prune(nowMillis: Long) {
        val threshold = nowMillis - windowMillis
        // A time exactly windowMillis old counts as expired.
        while (timestamps.isNotEmpty() && timestamps.first() <= threshold) {
            timestamps.removeFirst()
        }
    }

    @Synchronized
    fun remainingInWindow(nowMillis: Long): Int {
        prune(nowMillis)
        // The floor at zero covers restored timestamps that outnumber the limit.
        return max(0, maxRequestsPerHour - timestamps.size)
    }

    @Synchronized
    fun canSend(nowMillis: Long): Boolean {
        prune(nowMillis)
        return timestamps.size < maxRequestsPerHour
    }

    @Synchronized
    fun nextDelayMillis(
        nowMillis: Long,
        minSpacingMillis: Long = 0L,
    ): Long {
        prune(nowMillis)
        val windowDelay = if (timestamps.size < maxRequestsPerHour) {
            0L
        } else {
            // With a full window, the oldest time at 1_000 and now at 3_000_000, the wait is 1_000
            // + 3_600_000 - 3_000_000 = 601_000 ms.
            max(0L, timestamps.first() + windowMillis - nowMillis)
        }
        val spacingDelay = timestamps.lastOrNull()?.let { lastSent ->
            if (minSpacingMillis <= 0L) {
                0L
            } else {
                // With lastSent 10_000, a spacing of 2_000 and now 11_000, the spacing wait is
                // 1_000 ms unless the window wait is longer.
                max(windowDelay, lastSent + minSpacingMillis - nowMillis)
            }
        } ?: 0L
        return max(0L, maxOf(windowDelay, spacingDelay))
    }

    @Synchronized
    fun recordSent(nowMillis: Long) {
        prune(nowMillis)
        timestamps.addLast(nowMillis)
    }

    @Synchronized
    fun snapshotTimestamps(nowMillis: Long): List<Long> {
        prune(nowMillis)
        return timestamps.toList()
    }

    companion object {
        const val MAX_REQUESTS_PER_HOUR: Int = 30
        const val WINDOW_MILLIS: Long = 60 * 60 * 1000L
        const val BACKFILL_SPACING_MILLIS: Long = 2_000L
    }
}
