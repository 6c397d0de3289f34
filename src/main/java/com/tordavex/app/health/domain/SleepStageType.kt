package com.tordavex.app.health.domain

/** Normalisierte Schlafphasen für [SleepAggregator] (unabhängig von der Vendor‑API). */
enum class SleepStageType {
    AWAKE,
    SLEEPING,
    OUT_OF_BED,
    LIGHT,
    DEEP,
    REM,
    AWAKE_IN_BED,
    /**
     * Excluded from both the asleep and awake sets, so it only shrinks the asleep-stage sum.
     */
    UNKNOWN,
}
