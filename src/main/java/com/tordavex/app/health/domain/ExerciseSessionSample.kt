package com.tordavex.app.health.domain

import java.time.Instant

/**
 * Minimal per-session projection used by [ExerciseAggregator].
 *
 * @property originPackage The origin package of the underlying record. May be null or blank
 *                         when the record carries no origin identity information.
 */
data class ExerciseSessionSample(
    val startTime: Instant,
    val endTime: Instant,
    val category: ExerciseCategory,
    val originPackage: String?,
)
