package com.tordavex.app.health.domain

import java.util.Locale

/** The daily metrics the app sends, each under its own field of the ingest JSON. */
enum class MetricKey {
    STEPS,
    ACTIVE_MINUTES,
    SLEEP_HOURS,
    RESTING_HR,
    HRV_MS,
    GLUCOSE,
    WEIGHT_KG,
    BODY_FAT_PCT,
    CALORIES_KCAL,
    PROTEIN_G,
    CARBS_G,
    FAT_G,
    WATER_ML,
    WORKOUT_MINUTES,
    STRENGTH_MINUTES,
    WALK_MINUTES,
    RUN_MINUTES,
    CYCLE_MINUTES,
    HR_AVG,
    HR_MIN,
    HR_MAX,
    ;

    /** The key's name in lower snake case, e.g. "body_fat_pct". */
    val wireField: String
        get() = name.lowercase(Locale.ROOT)
}
