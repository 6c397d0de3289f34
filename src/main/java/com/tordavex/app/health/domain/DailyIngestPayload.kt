/*
 * One day's numeric value per metric, tagged with one sync source.
 */
package com.tordavex.app.health.domain

import java.time.LocalDate

data class DailyIngestPayload(
    val date: LocalDate,
    val source: SyncSource,
    val values: Map<MetricKey, Double>,
)
