package com.tordavex.app.health.domain

import java.time.Instant

/** One HRV (RMSSD) reading in milliseconds. */
data class HrvSample(
    val originPackage: String?,
    val time: Instant,
    val valueMs: Double,
)

/** The night's HRV: the latest sample, like resting heart rate, weight and body fat; null for none. */
fun pickOvernightHrv(samples: List<HrvSample>): PointReading<Double>? =
    samples.maxByOrNull { it.time }?.let { PointReading(it.valueMs, it.originPackage) }
