/*
 * Checks the rules for days and sending rates. It covers the span of time a calendar day covers in
 * a zone, the dates a sync sends around the reset hour, the dates a backfill walks through, and
 * how many sends the rate limiter allows within its hourly window. Each test builds its own
 * limiter and times from fixed values, so no test depends on another.
 */
package com.tordavex.app.health.domain

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DayAndRateRulesTest {
    private val lisbon = ZoneId.of("Europe/Lisbon")
    /**
     * On this day Lisbon's clocks spring forward an hour, so the day lasts only 23 hours, which
     * the first test asserts.
     */
    private val springForward = LocalDate.of(2026, 3, 29)

    @Test
    fun dayWindowIsTheCalendarDayCutAtNow() {
        // With now two days later, the window starts at local midnight and ends at the next
        // midnight, 23 hours on.
        val (start, end) = LogicalDayPolicy.dayWindow(springForward, lisbon, springForward.plusDays(2).atStartOfDay(lisbon).toInstant())
        assertEquals(springForward.atStartOfDay(lisbon).toInstant(), start)
        assertEquals(Duration.ofHours(23), Duration.between(start, end))
        // When now falls inside the day, the window ends at now instead of at the next midnight.
        val tenAm = springForward.atTime(10, 0).atZone(lisbon).toInstant()
        assertEquals(tenAm, LogicalDayPolicy.dayWindow(springForward, lisbon, tenAm).second)
        // A now a day before ten o'clock lies before the day starts, so the window's end is not
        // after its start.
        val (s, e) = LogicalDayPolicy.dayWindow(springForward, lisbon, tenAm.minus(Duration.ofDays(1)))
        assertFalse(e.isAfter(s))
    }

    @Test
    fun datesToSyncKeepYesterdayUntilTheResetHour() {
        // At 03:59, one minute before reset hour 4, yesterday's date is still sent after today's.
        val early = springForward.atTime(3, 59).atZone(lisbon)
        assertEquals(listOf(springForward, springForward.minusDays(1)), LogicalDayPolicy.datesToSync(early, 4))
        // At 04:00 exactly, yesterday is dropped and only today is sent.
        assertEquals(listOf(springForward), LogicalDayPolicy.datesToSync(early.plusMinutes(1), 4))
        // Even before the reset hour, the logical date at send is the calendar date.
        assertEquals(springForward, LogicalDayPolicy.logicalDateAtSend(early))
        // The backfill for 3 days lists the given date and the two before it, newest first.
        assertEquals(listOf(springForward, springForward.minusDays(1), springForward.minusDays(2)), LogicalDayPolicy.backfillDates(springForward, 3))
    }

    @Test
    fun rateLimiterAllowsThirtyAnHour() {
        // The sends are at 0, 1000, ..., 28000 ms: 29 inside the window, so one more fits under
        // the limit of thirty.
        val limiter = RateLimiter(List(29) { 1_000L * it })
        assertTrue(limiter.canSend(60_000))
        limiter.recordSent(60_000)
        assertFalse(limiter.canSend(60_001))
        assertEquals(0, limiter.remainingInWindow(60_001))
        // With thirty sends in the window, the wait lasts until the oldest, at 0, leaves it:
        // WINDOW_MILLIS - 60001.
        assertEquals(RateLimiter.WINDOW_MILLIS - 60_001, limiter.nextDelayMillis(60_001))
        // The oldest send leaves the window exactly an hour later.
        assertTrue(limiter.canSend(RateLimiter.WINDOW_MILLIS))
    }

    @Test
    fun backfillSpacingCountsFromTheLastSend() {
        // With the last send at 10000, a delay of 1500 at 10500 implies a spacing of 2000 ms
        // (10000 + 2000 - 10500).
        val limiter = RateLimiter(listOf(10_000L))
        assertEquals(1_500, limiter.nextDelayMillis(10_500, RateLimiter.BACKFILL_SPACING_MILLIS))
        assertEquals(0, limiter.nextDelayMillis(12_000, RateLimiter.BACKFILL_SPACING_MILLIS))
        // Without a spacing argument, one send is far under the hourly limit, so no wait is
        // needed.
        assertEquals(0, limiter.nextDelayMillis(10_500))
    }
}
