package com.tordavex.app.health.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/** Logical days are calendar days in the user's zone. */
object LogicalDayPolicy {
    /** The day's start to the next day's start, cut at [now]; empty when the day has not begun. */
    fun dayWindow(date: LocalDate, zoneId: ZoneId, now: Instant): Pair<Instant, Instant> {
        val start = date.atStartOfDay(zoneId).toInstant()
        return start to now.coerceIn(start, date.plusDays(1).atStartOfDay(zoneId).toInstant())
    }

    fun logicalDateAtSend(now: ZonedDateTime): LocalDate = now.toLocalDate()

    /** The [days] dates ending at [endDate], newest first. */
    fun backfillDates(endDate: LocalDate, days: Int): List<LocalDate> =
        (0 until days).map { endDate.minusDays(it.toLong()) }

    /** Today, plus yesterday while the hour is before [resetHour], so late data still reaches it. */
    fun datesToSync(now: ZonedDateTime, resetHour: Int): List<LocalDate> {
        val today = now.toLocalDate()
        return if (now.hour < resetHour) listOf(today, today.minusDays(1)) else listOf(today)
    }
}
