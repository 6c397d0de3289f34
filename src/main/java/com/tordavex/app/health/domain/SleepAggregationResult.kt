package com.tordavex.app.health.domain

/**
 * Resultado da agregação de sono: horas e os pacotes de origem dos dados.
 */
data class SleepAggregationResult(
    val hours: Double,
    val originPackages: Set<String>,
)
