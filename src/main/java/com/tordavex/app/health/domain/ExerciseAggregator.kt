package com.tordavex.app.health.domain

import java.time.Duration
import kotlin.math.roundToInt

/**
 * Pure, stateless exercise-session aggregator.
 *
 * ## Workout rule
 *   `workoutMinutes` = merged union time of every session (all categories, deduplicated).
 *
 * ## Type Breakdown rule (WALK / RUN / CYCLE only)
 * Only these categories are included in [ExerciseAggregationResult.typeMinutes]:
 *   - [ExerciseCategory.WALK]
 *   - [ExerciseCategory.RUN]
 *   - [ExerciseCategory.CYCLE]
 *
 * Strength has its own field ([ExerciseAggregationResult.strengthMinutes]), not a
 * typeMinutes entry.
 *
 * ## STRENGTH / cardio rule
 * `strengthMinutes` = merged union time of STRENGTH sessions.
 *
 * `cardioMinutes` = merged union time of [RUN, CYCLE, OTHER] sessions.
 * Walking and strength are excluded from the cardio aggregate.
 *
 * @param sessions                Exercise rows to aggregate.
 * @param aggregateDurationMinutes If non-null and > 0, overrides [workoutMinutes] with this value.
 * @param aggregateOrigins        The origin set from the aggregate response.
 *                                When [aggregateDurationMinutes] is non-null and > 0 and
 *                                [aggregateOrigins] is non-empty, workoutOrigins is taken
 *                                directly from this param instead of per-session origins.
 *                                Otherwise workoutOrigins is derived from qualifying raw sessions.
 */
object ExerciseAggregator {

    /**
     * Typed categories that get per-type entries in [ExerciseAggregationResult.typeMinutes].
     * STRENGTH has its own field ([ExerciseAggregationResult.strengthMinutes]).
     * OTHER is excluded from this map as well.
     */
    private val TYPED_CATEGORIES = listOf(
        ExerciseCategory.WALK,
        ExerciseCategory.RUN,
        ExerciseCategory.CYCLE,
    )

    /**
     * Categories that count as "cardio" for the cardioMinutes aggregate.
     * Walking is excluded from cardio; strength is also excluded (it has its own field).
     */
    private val CARDIO_CATEGORIES = setOf(
        ExerciseCategory.RUN,
        ExerciseCategory.CYCLE,
        ExerciseCategory.OTHER,
    )

    fun aggregate(
        sessions: List<ExerciseSessionSample>,
        aggregateDurationMinutes: Double? = null,
        aggregateOrigins: Set<String> = emptySet(),
    ): ExerciseAggregationResult {
        // Zero-span filter: sessions whose end is not after their start are dropped and
        // never count toward any total.
        val qualifyingSessions = sessions.filter { it.endTime.isAfter(it.startTime) }

        // ── Broad workout aggregate ──────────────────────
        val computedWorkoutMinutes = mergedMinutes(qualifyingSessions)
        val finalWorkoutMinutes: Double? = when {
            // A positive caller aggregate wins even over a larger computed union. A null, zero or
            // negative aggregate falls back to the computed value.
            aggregateDurationMinutes != null && aggregateDurationMinutes > 0.0 ->
                round1(aggregateDurationMinutes)
            computedWorkoutMinutes > 0.0 -> round1(computedWorkoutMinutes)
            else -> null
        }
        // Use the caller's aggregate origins only when a positive aggregate value came with a
        // non-empty origin set; otherwise derive origins from the qualifying sessions.
        val workoutOrigins: Set<String> = if (
            aggregateDurationMinutes != null && aggregateDurationMinutes > 0.0 &&
            aggregateOrigins.isNotEmpty()
        ) {
            // These origins need not match any session's origin, since they come straight from the
            // caller.
            aggregateOrigins
        } else {
            qualifyingSessions
                .mapNotNull { it.originPackage?.trim()?.takeIf(String::isNotEmpty) }
                .toSet()
        }

        // ── Strength aggregate (STRENGTH must stay OUT of cardioMinutes) ────────────
        val strengthSessions = qualifyingSessions.filter { it.category == ExerciseCategory.STRENGTH }
        val strengthMerged = mergedMinutes(strengthSessions)
        val finalStrengthMinutes: Double? = if (strengthMerged > 0.0) round1(strengthMerged) else null
        val strengthOrigins: Set<String> = strengthSessions
            .mapNotNull { it.originPackage?.trim()?.takeIf(String::isNotEmpty) }
            .toSet()

        // ── Per-type breakdown (WALK / RUN / CYCLE only) ──────────────────────
        val typeMinutesMap = LinkedHashMap<ExerciseCategory, Double>()
        val typeOriginsMap = LinkedHashMap<ExerciseCategory, Set<String>>()

        // TYPED_CATEGORIES order and LinkedHashMap keep the output order WALK, RUN, CYCLE.
        for (category in TYPED_CATEGORIES) {
            val categorySessions = qualifyingSessions.filter { it.category == category }
            val merged = mergedMinutes(categorySessions)
            // Categories with no qualifying sessions get no key in either map.
            if (merged > 0.0) {
                typeMinutesMap[category] = round1(merged)
                typeOriginsMap[category] = categorySessions
                    .mapNotNull { it.originPackage?.trim()?.takeIf(String::isNotEmpty) }
                    .toSet()
            }
        }

        // ── Cardio aggregate (RUN + CYCLE + OTHER, NOT WALK, NOT STRENGTH) ───
        val cardioSessions = qualifyingSessions.filter { it.category in CARDIO_CATEGORIES }
        // Unlike strength, cardio is null only when no session qualifies; if sessions qualify but
        // none are RUN, CYCLE or OTHER, this yields 0.0, not null.
        val finalCardioMinutes: Double? = if (qualifyingSessions.isEmpty()) {
            null
        } else {
            round1(mergedMinutes(cardioSessions))
        }
        val cardioOrigins: Set<String> = cardioSessions
            .mapNotNull { it.originPackage?.trim()?.takeIf(String::isNotEmpty) }
            .toSet()

        return ExerciseAggregationResult(
            workoutMinutes = finalWorkoutMinutes,
            workoutOrigins = workoutOrigins,
            strengthMinutes = finalStrengthMinutes,
            strengthOrigins = strengthOrigins,
            typeMinutes = typeMinutesMap,
            typeOrigins = typeOriginsMap,
            cardioMinutes = finalCardioMinutes,
            cardioOrigins = cardioOrigins,
        )
    }

    /**
     * Computes the union-merged total duration in minutes for [sessions].
     * Overlapping and adjacent intervals are merged so total time is never over-counted.
     * NOTE: All inputs are expected to already be zero-span-filtered by the caller.
     */
    private fun mergedMinutes(sessions: List<ExerciseSessionSample>): Double {
        if (sessions.isEmpty()) return 0.0
        // Sorting by start, then end, lets one forward sweep merge every overlap, since no later
        // session can start before the current interval.
        val sorted = sessions.sortedWith(compareBy({ it.startTime }, { it.endTime }))
        var mergedStart = sorted.first().startTime
        var mergedEnd = sorted.first().endTime
        var totalDurationSeconds = 0L

        for (i in 1 until sorted.size) {
            val session = sorted[i]
            // A session starting exactly at mergedEnd is not after it, so back-to-back sessions
            // join one interval. For example, 10:00–10:30 and 10:20–11:00 count as 60 minutes, not
            // 70.
            if (!session.startTime.isAfter(mergedEnd)) {
                if (session.endTime.isAfter(mergedEnd)) mergedEnd = session.endTime
            } else {
                // Only whole seconds are summed, so each merged interval drops its fractional
                // second.
                totalDurationSeconds += Duration.between(mergedStart, mergedEnd).seconds.coerceAtLeast(0L)
                mergedStart = session.startTime
                mergedEnd = session.endTime
            }
        }
        // Flushes the interval still open when the loop ends. Without it the last interval would
        // be lost, and a single session would give 0.
        totalDurationSeconds += Duration.between(mergedStart, mergedEnd).seconds.coerceAtLeast(0L)
        // For example, 5400 seconds gives 90.0 minutes.
        return totalDurationSeconds / 60.0
    }

    /**
     * Rounds to one decimal. For example, 12.345 becomes 123.45, rounds to 123, and gives 12.3.
     */
    private fun round1(v: Double): Double = (v * 10.0).roundToInt() / 10.0
}
