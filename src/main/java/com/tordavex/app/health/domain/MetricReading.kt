package com.tordavex.app.health.domain

/** One known, positive metric value with the packages it came from and the source they map to. */
data class MetricReading(
    val key: MetricKey,
    val value: Double,
    val originPackages: Set<String>,
    val syncSource: SyncSource,
)
