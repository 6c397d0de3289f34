package com.tordavex.app.health.domain

/**
 * Result of aggregating exercise-session records.
 *
 * @param workoutMinutes    Merged union of every qualifying exercise session (all categories, deduplicated),
 *                          or the positive aggregate duration supplied by the caller.
 *                          Null when neither yields a positive value.
 * @param workoutOrigins    Set of origin package strings. Taken from the caller's aggregate origins when a
 *                          positive aggregate duration and a non-empty origin set were supplied; otherwise
 *                          derived from the qualifying sessions, skipping blank/null origins.
 * @param strengthMinutes   Merged union of only [ExerciseCategory.STRENGTH] sessions.
 *                          Null when there are no strength sessions.
 * @param strengthOrigins   Set of origin package strings for the strength sessions.
 * @param typeMinutes       Per-category minutes for WALK, RUN, and CYCLE categories only.
 *                          Categories with zero minutes are omitted.
 * @param typeOrigins       Per-category origin sets for [typeMinutes]. Same coverage as typeMinutes.
 *
 * ## Cardio logic
 * `cardioMinutes` = merged union time of [RUN, CYCLE, OTHER] sessions.
 * Walking and strength are excluded from the cardio aggregate.
 *
 * @param cardioMinutes     Merged union minutes for RUN + CYCLE + OTHER categories.
 *                          Null when there are no non-zero-span sessions at all.
 * @param cardioOrigins     Set of origin package strings for the cardio-contributing sessions,
 *                          skipping blank/null origins.
 */
data class ExerciseAggregationResult(
    val workoutMinutes: Double?,
    val workoutOrigins: Set<String>,
    val strengthMinutes: Double?,
    val strengthOrigins: Set<String>,
    val typeMinutes: Map<ExerciseCategory, Double> = emptyMap(),
    val typeOrigins: Map<ExerciseCategory, Set<String>> = emptyMap(),
    val cardioMinutes: Double? = null,
    val cardioOrigins: Set<String> = emptySet(),
)
