/*
 * One day's readings, with at most one reading per metric key.
 */
package com.tordavex.app.health.domain

import java.time.LocalDate

data class DailyHealthMetrics(
    val date: LocalDate,
    val readings: Map<MetricKey, MetricReading>,
)
