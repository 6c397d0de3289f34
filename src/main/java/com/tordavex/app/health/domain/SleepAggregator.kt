/*
 * Computes one night's sleep hours for a wake date from possibly overlapping sessions from several
 * sources. Each session becomes asleep intervals by cutting its awake stages out of the start–end
 * window. Those intervals from all selected sessions are merged so overlapping time counts once.
 * The total is capped and rounded into a SleepAggregationResult. If none of that yields sleep, the
 * longest session ending on the wake date is used instead. The object holds no mutable state, so
 * calls need no particular order.
 */
package com.tordavex.app.health.domain

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Deduplikation und Aufgaben‑Datum für Health Connect / gemischte Schlafquellen.
 * Das **Aufgaben‑Datum ist der Aufwach‑Kalendertag**; Schlafsessions werden mit Fenster 18:00 (Vorabend) bis 12:00 am Aufwach‑Tag
 * anhand ihrer **Startzeit** zugeordnet.
 */
object SleepAggregator {
    /** Version des Aggregationsalgorithmus. */
    const val ALGORITHM_VERSION = 3
    /**
     * Cap of 50400 seconds, applied only to the merged total and not to the fallback path.
     */
    private const val MAX_NIGHT_SECONDS = 14L * 3600L

    private val ASLEEP_TYPES =
        setOf(
            SleepStageType.LIGHT,
            SleepStageType.DEEP,
            SleepStageType.REM,
            SleepStageType.SLEEPING,
        )

    private val AWAKE_TYPES =
        setOf(
            SleepStageType.AWAKE,
            SleepStageType.OUT_OF_BED,
            SleepStageType.AWAKE_IN_BED,
        )

    /**
     * Takes the larger of the summed asleep stages and the window minus awake stages, clamped to
     * 0..window. Example: for an 8 h window (28800 s) with 1800 s awake and 24000 s of asleep
     * stages, the result is max(24000, 27000) = 27000. UNKNOWN stages count in neither sum.
     */
    fun asleepSeconds(session: SleepSessionSample): Long {
        val windowSec =
            Duration.between(session.startTime, session.endTime)
                .seconds
                .coerceAtLeast(0L)
        if (session.stages.isEmpty()) return windowSec

        val awakeSec =
            session.stages
                .filter { it.stageType in AWAKE_TYPES }
                .sumOf { it.durationSeconds.coerceAtLeast(0L) }

        val asleepFromStages =
            session.stages
                .filter { it.stageType in ASLEEP_TYPES }
                .sumOf { it.durationSeconds.coerceAtLeast(0L) }

        val inferredFromAwake = windowSec - awakeSec
        // Using the maximum covers stage lists that leave parts of the window unlabelled.
        return maxOf(asleepFromStages, inferredFromAwake).coerceIn(0L, windowSec)
    }

    /**
     * Returns the session window minus its awake stages, with stages clipped to the session.
     * Example: 22:00–06:00 with awake 01:00–01:30 gives 22:00–01:00 and 01:30–06:00.
     */
    fun asleepIntervals(session: SleepSessionSample): List<Pair<Instant, Instant>> {
        val sessionStart = session.startTime
        val sessionEnd = session.endTime
        // Zero-length or reversed sessions contribute nothing.
        if (!sessionEnd.isAfter(sessionStart)) return emptyList()
        if (session.stages.isEmpty()) return listOf(sessionStart to sessionEnd)

        val awakeIntervals =
            session.stages
                .filter { it.stageType in AWAKE_TYPES && it.startTime != null && it.endTime != null }
                .mapNotNull { stage ->
                    val s = maxOf(stage.startTime!!, sessionStart)
                    val e = minOf(stage.endTime!!, sessionEnd)
                    if (e.isAfter(s)) s to e else null
                }
                .let { mergeIntervals(it) }

        // Ohne vollständige Zeitstempel: ein einziges Intervall ab Sessionbeginn mit der geschätzten Schlafdauer.
        val hasGaps = session.stages.any { it.startTime == null || it.endTime == null }
        // A single stage missing either timestamp is enough to take this path, so exact awake
        // positions are not used here.
        if (hasGaps) {
            val asleepSec = asleepSeconds(session)
            return if (asleepSec > 0) listOf(sessionStart to sessionStart.plusSeconds(asleepSec)) else emptyList()
        }

        val asleepIntervals = mutableListOf<Pair<Instant, Instant>>()
        var cursor = sessionStart
        // The awake intervals are already sorted and merged, so the cursor only moves forward and
        // no asleep pieces overlap.
        for ((awakeStart, awakeEnd) in awakeIntervals) {
            if (awakeStart.isAfter(cursor)) {
                asleepIntervals.add(cursor to awakeStart)
            }
            if (awakeEnd.isAfter(cursor)) {
                cursor = awakeEnd
            }
        }
        if (sessionEnd.isAfter(cursor)) {
            asleepIntervals.add(cursor to sessionEnd)
        }
        return asleepIntervals
    }

    /**
     * Drops empty or reversed intervals, sorts them by start and extends the last kept interval
     * while the next one starts at or before its end. Touching intervals therefore join, for
     * example [1,3], [2,5], [5,6] becomes [1,6].
     */
    fun mergeIntervals(intervals: List<Pair<Instant, Instant>>): List<Pair<Instant, Instant>> {
        val sorted = intervals.filter { it.second.isAfter(it.first) }.sortedBy { it.first }
        val merged = mutableListOf<Pair<Instant, Instant>>()
        for (interval in sorted) {
            val last = merged.lastOrNull()
            if (last == null || interval.first.isAfter(last.second)) {
                merged.add(interval)
            } else {
                merged[merged.lastIndex] = last.first to maxOf(last.second, interval.second)
            }
        }
        return merged
    }

    /**
     * Returns null when neither the merged path nor the fallback finds any sleep, or when the
     * result rounds to 0.0 hours.
     */
    fun aggregateForWakeDate(
        sessions: List<SleepSessionSample>,
        wakeDate: LocalDate,
        zoneId: ZoneId,
    ): SleepAggregationResult? {
        val windowStart =
            wakeDate.minusDays(1)
                .atTime(18, 0)
                .atZone(zoneId)
                .toInstant()
        val windowEnd =
            wakeDate
                .atTime(12, 0)
                .atZone(zoneId)
                .toInstant()
        // The start is inclusive and the end exclusive, and only the start time is tested, so a
        // session may end after noon.
        val candidates =
            sessions.filter { s ->
                !s.startTime.isBefore(windowStart) && s.startTime.isBefore(windowEnd)
            }

        val sessionAsleep =
            candidates.map { session ->
                session to asleepIntervals(session)
            }.filter { it.second.isNotEmpty() }

        // The union across sessions keeps two sources that both report 23:00–07:00 at 8 h instead
        // of 16 h.
        val mergedIntervals =
            mergeIntervals(
                sessionAsleep.flatMap { it.second },
            )
        val mergedSeconds =
            mergedIntervals.sumOf { (start, end) ->
                Duration.between(start, end).seconds
            }.coerceAtMost(MAX_NIGHT_SECONDS)

        val (durationSeconds, originPackages) =
            if (mergedSeconds > 0) {
                val pkg =
                    sessionAsleep.mapNotNull { (session, _) ->
                        session.originPackage?.trim()?.takeIf { it.isNotEmpty() }
                    }.toSet()
                mergedSeconds to pkg
            } else {
                // Fallback: längste Session, die am Aufwach‑Tag endet.
                val sameDay =
                    sessions.filter { it.endTime.atZone(zoneId).toLocalDate() == wakeDate }
                val longest =
                    sameDay
                        .map { it to asleepSeconds(it) }
                        .filter { it.second > 0L }
                        .maxByOrNull { it.second }
                        ?: return null
                val pkg = longest.first.originPackage?.trim()?.takeIf { it.isNotEmpty() }
                longest.second to setOfNotNull(pkg)
            }

        // Example: 27000 s / 3600 = 7.5 h. Durations under about three minutes round to 0.0.
        val hours = (durationSeconds / 3600.0).roundTo1Decimal()
        if (hours <= 0.0) return null

        return SleepAggregationResult(hours, originPackages)
    }

    private fun Double.roundTo1Decimal(): Double = (this * 10.0).roundToInt() / 10.0
}
