package com.tordavex.app.health.domain

/** Aggregate value plus the origin packages of contributing records. */
data class AggregateTotal<T>(
    val value: T,
    val originPackages: Set<String>,
)
