/*
 * A single stage: durationSeconds feeds the sums, and the timestamps allow interval splitting only
 * when both are set.
 */
package com.tordavex.app.health.domain

import java.time.Instant

data class SleepStageSample(
    val stageType: SleepStageType,
    val durationSeconds: Long,
    val startTime: Instant? = null,
    val endTime: Instant? = null,
)
