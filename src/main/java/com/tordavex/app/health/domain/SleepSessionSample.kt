/*
 * Input record for SleepAggregator, whose start and end bound every stage clipping.
 */
package com.tordavex.app.health.domain

import java.time.Instant

data class SleepSessionSample(
    val startTime: Instant,
    val endTime: Instant,
    val originPackage: String?,
    val stages: List<SleepStageSample>,
)
