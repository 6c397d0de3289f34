package com.tordavex.app.health.domain

import java.time.LocalDate
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pure assembly: raw credited values + optional origin packages → canonical DailyHealthMetrics.
 *
 * Every metric is keyed ONLY when non-null and positive — "unknown" stays absent (field omitted),
 * never 0.
 * - ACTIVE_MINUTES = credit-eligible exercise minutes (`exercise.cardioMinutes`) when reported;
 *   otherwise the caller-supplied [activeMinutes], then the total workout minutes.
 *   Steps never feed active minutes.
 * - Workout, strength and per-ExerciseCategory minutes are populated when [exercise] is non-null.
 * - Heart rate avg/min/max is keyed only when min/max lie within a plausible bpm range.
 */
object DailyMetricsAggregator {

    /** Exercise categories mapped to their typed activity-minutes MetricKey. */
    private val TYPE_KEYS: List<Pair<ExerciseCategory, MetricKey>> = listOf(
        ExerciseCategory.WALK to MetricKey.WALK_MINUTES,
        ExerciseCategory.RUN to MetricKey.RUN_MINUTES,
        ExerciseCategory.CYCLE to MetricKey.CYCLE_MINUTES,
    )

    fun assemble(
        date: LocalDate,
        steps: AggregateTotal<Long>? = null,
        activeMinutes: AggregateTotal<Double>? = null,
        sleep: SleepAggregationResult? = null,
        restingHr: PointReading<Double>? = null,
        hrvMs: PointReading<Double>? = null,
        weightKg: PointReading<Double>? = null,
        bodyFatPct: PointReading<Double>? = null,
        nutrition: NutritionAggregateTotals? = null,
        hydrationMl: AggregateTotal<Double>? = null,
        exercise: ExerciseAggregationResult? = null,
        heartRate: HeartRateSummary? = null,
        glucoseMgDl: PointReading<Double>? = null,
    ): DailyHealthMetrics {
        // mutableMapOf keeps insertion order, so readings follow the order the metrics are
        // assembled below.
        val readings = mutableMapOf<MetricKey, MetricReading>()

        // Steps: informative only; never feeds active minutes.
        if (steps != null && steps.value > 0) {
            putReading(readings, MetricKey.STEPS, steps.value.toDouble(), steps.originPackages)
        }

        // ACTIVE_MINUTES: credit-eligible exercise minutes when reported (absent if not positive),
        // else the supplied fallback credit, else the total workout minutes.
        val exerciseCardio = exercise?.cardioMinutes
        // A reported cardioMinutes wins even when it is zero: the fallbacks are then skipped and
        // ACTIVE_MINUTES stays absent.
        val creditMinutes = if (exerciseCardio != null) {
            exerciseCardio.takeIf { it > 0 }
        } else {
            activeMinutes?.value?.takeIf { it > 0 } ?: exercise?.workoutMinutes
        }
        // Origins follow the same precedence as creditMinutes, so the badge matches the source of
        // the chosen value.
        val creditOrigins = when {
            exerciseCardio != null -> exercise?.cardioOrigins ?: emptySet()
            activeMinutes != null && activeMinutes.value > 0 -> activeMinutes.originPackages
            exercise != null -> exercise.workoutOrigins
            else -> emptySet()
        }
        putReading(readings, MetricKey.ACTIVE_MINUTES, creditMinutes?.roundToPlaces(1), creditOrigins)

        if (sleep != null) {
            putReading(readings, MetricKey.SLEEP_HOURS, sleep.hours.roundToPlaces(1), sleep.originPackages)
        }
        restingHr?.let { putReading(readings, MetricKey.RESTING_HR, it.value.roundToPlaces(1), setOfNotNull(it.originPackage)) }
        hrvMs?.let { putReading(readings, MetricKey.HRV_MS, it.value.roundToPlaces(1), setOfNotNull(it.originPackage)) }
        // CGM glucose: keyed ONLY inside the physiologically-plausible mg/dL range; out-of-range
        // values are dropped rather than synced.
        glucoseMgDl?.let {
            // Bounds are inclusive and the kept value is rounded to a whole mg/dL, e.g. 104.6
            // becomes 105.0.
            if (it.value in 20.0..600.0) {
                putReading(readings, MetricKey.GLUCOSE, it.value.roundToInt().toDouble(), setOfNotNull(it.originPackage))
            }
        }
        weightKg?.let { putReading(readings, MetricKey.WEIGHT_KG, it.value.roundToPlaces(2), setOfNotNull(it.originPackage)) }
        bodyFatPct?.let {
            // Fractions (0..1) are converted to percent.
            val pct = if (it.value in 0.0..1.0) it.value * 100 else it.value
            putReading(readings, MetricKey.BODY_FAT_PCT, pct.roundToPlaces(1), setOfNotNull(it.originPackage))
        }

        if (nutrition != null) {
            putReading(readings, MetricKey.CALORIES_KCAL, nutrition.caloriesKcal?.roundToPlaces(0), nutrition.originPackages)
            putReading(readings, MetricKey.PROTEIN_G, nutrition.proteinG?.roundToPlaces(1), nutrition.originPackages)
            putReading(readings, MetricKey.CARBS_G, nutrition.carbsG?.roundToPlaces(1), nutrition.originPackages)
            putReading(readings, MetricKey.FAT_G, nutrition.fatG?.roundToPlaces(1), nutrition.originPackages)
        }
        if (hydrationMl != null) {
            // Rounded to whole millilitres, so anything under 0.5 ml rounds to 0 and is dropped.
            putReading(readings, MetricKey.WATER_ML, hydrationMl.value.roundToPlaces(0), hydrationMl.originPackages)
        }

        if (exercise != null) {
            putReading(readings, MetricKey.WORKOUT_MINUTES, exercise.workoutMinutes?.roundToPlaces(1), exercise.workoutOrigins)
            putReading(readings, MetricKey.STRENGTH_MINUTES, exercise.strengthMinutes?.roundToPlaces(1), exercise.strengthOrigins)
            // Only WALK, RUN and CYCLE get typed keys; other categories in typeMinutes are not
            // keyed.
            TYPE_KEYS.forEach { (category, key) ->
                putReading(
                    readings,
                    key,
                    exercise.typeMinutes[category]?.roundToPlaces(1),
                    exercise.typeOrigins[category] ?: emptySet(),
                )
            }
        }
        if (heartRate != null) {
            // Range-gate like GLUCOSE: an implausible HR (below 20 or above 300 bpm) is dropped
            // whole rather than synced as avg/min/max.
            if (heartRate.minBpm >= 20.0 && heartRate.maxBpm <= 300.0) {
                putReading(readings, MetricKey.HR_AVG, heartRate.avgBpm.roundToInt().toDouble(), heartRate.originPackages)
                putReading(readings, MetricKey.HR_MIN, heartRate.minBpm.roundToInt().toDouble(), heartRate.originPackages)
                putReading(readings, MetricKey.HR_MAX, heartRate.maxBpm.roundToInt().toDouble(), heartRate.originPackages)
            }
        }

        return DailyHealthMetrics(date = date, readings = readings)
    }

    private fun putReading(
        readings: MutableMap<MetricKey, MetricReading>,
        key: MetricKey,
        value: Double?,
        origins: Set<String>,
    ) {
        // Runs after rounding, so a value that rounds to 0.0, e.g. 0.04 minutes at one place, is
        // dropped like an unknown one. Blank origin names are removed before the badge is
        // classified.
        if (value == null || value.isInfinite() || value.isNaN() || value <= 0.0) return
        val clean = origins.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        readings[key] = MetricReading(
            key = key,
            value = value,
            originPackages = clean,
            syncSource = OriginClassifier.classify(clean),
        )
    }

    /**
     * Rounds half up via roundToInt, e.g. 7.46 at one place gives 74.6, then 75, then 7.5.
     * Products beyond the Int range are clamped by roundToInt.
     */
    private fun Double.roundToPlaces(places: Int): Double {
        val m = 10.0.pow(places)
        return (this * m).roundToInt() / m
    }
}
