/*
 * Pairs a measured value with the package that produced it, which may be null.
 */
package com.tordavex.app.health.domain

data class PointReading<T>(
    val value: T,
    val originPackage: String?,
)
