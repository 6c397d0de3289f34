package com.tordavex.app.health.domain

/**
 * Heart rate summary carrying [avgBpm], [minBpm], [maxBpm] and the contributing origins.
 */
data class HeartRateSummary(
    val avgBpm: Double,
    val minBpm: Double,
    val maxBpm: Double,
    /** Distinct origin package IDs that contributed to this summary. */
    val originPackages: Set<String>,
)
