/*
 * Builds one day's DailyHealthMetrics from a HealthConnectClient. readDay takes its window from
 * LogicalDayPolicy and then runs its queries one after another. Totals (steps, exercise minutes,
 * nutrition, hydration and optional heart rate) come from aggregate queries. Sessions and point
 * readings come from paged record reads. Every query goes through safeAggregate or
 * safeReadRecords, so a failed query becomes null or an empty list instead of an exception. Sleep
 * and HRV use their own wider windows. Exercise records feed both ExerciseAggregator and
 * lastExerciseSummary, the only state kept between calls, and all results are handed to
 * DailyMetricsAggregator.assemble.
 */
package com.tordavex.app.health.data

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.tordavex.app.health.domain.AggregateTotal
import com.tordavex.app.health.domain.DailyHealthMetrics
import com.tordavex.app.health.domain.DailyMetricsAggregator
import com.tordavex.app.health.domain.ExerciseAggregator
import com.tordavex.app.health.domain.ExerciseCategory
import com.tordavex.app.health.domain.ExerciseSessionSample
import com.tordavex.app.health.domain.HeartRateSummary
import com.tordavex.app.health.domain.HrvSample
import com.tordavex.app.health.domain.LogicalDayPolicy
import com.tordavex.app.health.domain.NutritionAggregateTotals
import com.tordavex.app.health.domain.PointReading
import com.tordavex.app.health.domain.SleepAggregator
import com.tordavex.app.health.domain.SleepSessionSample
import com.tordavex.app.health.domain.SleepStageSample
import com.tordavex.app.health.domain.SleepStageType
import com.tordavex.app.health.domain.pickOvernightHrv
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass

/**
 * Reads one day of health metrics (activity, nutrition, hydration, heart rate,
 * sleep, exercise, HRV, glucose, weight and body fat) from Health Connect.
 */
class HealthConnectReader(
    private val client: HealthConnectClient,
) {
    companion object {
        private const val TAG = "HealthConnectReader"

        /**
         * Type sets checked in turn by categoryFor; the four sets share no member, so the order of
         * the checks never changes which category a type gets.
         */
        private val STRENGTH_EXERCISE_TYPES = setOf(
            ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
            ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
            ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
        )

        // Walking and hiking both count as WALK.
        private val WALK_EXERCISE_TYPES = setOf(
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING,
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING,
        )

        private val RUN_EXERCISE_TYPES = setOf(
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL,
        )

        private val CYCLE_EXERCISE_TYPES = setOf(
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY,
        )
    }

    /**
     * Human-readable summary of the last read day's exercise sessions, grouped
     * by type and title. Empty when no sessions were found.
     */
    var lastExerciseSummary: String = ""
        /**
         * Only readDay writes this, once per call, so it describes the most recent call;
         * overlapping readDay calls on one instance overwrite each other's summary.
         */
        private set

    /**
     * Queries run sequentially and each is isolated, so one denied permission only blanks its own
     * metric while the rest of the day still fills in.
     */
    suspend fun readDay(
        date: LocalDate,
        zoneId: ZoneId = ZoneId.systemDefault(),
        nowInstant: Instant = Instant.now(),
        includeHeartRate: Boolean = false,
    ): DailyHealthMetrics {
        // Logical-day window from LogicalDayPolicy; an empty window yields an empty day.
        val (startInstant, endExclusive) = LogicalDayPolicy.dayWindow(date, zoneId, nowInstant)
        // This early return skips everything below, so the summary is cleared first.
        lastExerciseSummary = ""
        // Using <= rather than == also returns the empty day for an inverted window, before any
        // Health Connect call is made.
        if (endExclusive <= startInstant) return DailyMetricsAggregator.assemble(date = date)
        // Shared by the steps, exercise, nutrition, hydration, heart rate, resting HR, glucose,
        // weight and body fat queries; sleep and HRV build their own ranges.
        val timeRange = TimeRangeFilter.between(startInstant, endExclusive)

        val steps = safeAggregate(
            timeRange,
            metrics = setOf(StepsRecord.COUNT_TOTAL),
        ) { result ->
            result[StepsRecord.COUNT_TOTAL]?.let {
                // Origins are reduced to a set of package names, so two data origins from the same
                // app count once.
                AggregateTotal(it, result.dataOrigins.map { origin -> origin.packageName }.toSet())
            }
        }

        // Converts the exercise duration to fractional minutes: 90 000 ms / 60 000.0 gives 1.5
        // rather than truncating to 1.
        val exerciseMinutes = safeAggregate(
            timeRange,
            metrics = setOf(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL),
        ) { result ->
            result[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]?.let { duration ->
                AggregateTotal(
                    duration.toMillis() / 60_000.0,
                    result.dataOrigins.map { origin -> origin.packageName }.toSet(),
                )
            }
        }

        // All four nutrients come from one request; each may be absent on its own, so a day with
        // only calories logged keeps protein, carbs and fat as null.
        val nutritionTotals = safeAggregate(
            timeRange,
            metrics = setOf(
                NutritionRecord.ENERGY_TOTAL,
                NutritionRecord.PROTEIN_TOTAL,
                NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL,
                NutritionRecord.TOTAL_FAT_TOTAL,
            ),
        ) { result ->
            val calories = result[NutritionRecord.ENERGY_TOTAL]?.inKilocalories
            val protein = result[NutritionRecord.PROTEIN_TOTAL]?.inGrams
            val carbs = result[NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL]?.inGrams
            val fat = result[NutritionRecord.TOTAL_FAT_TOTAL]?.inGrams
            // Null only when every nutrient is missing, so the day shows no nutrition rather than
            // an object full of nulls.
            if (calories == null && protein == null && carbs == null && fat == null) {
                null
            } else {
                NutritionAggregateTotals(
                    caloriesKcal = calories,
                    proteinG = protein,
                    carbsG = carbs,
                    fatG = fat,
                    originPackages = result.dataOrigins.map { origin -> origin.packageName }.toSet(),
                )
            }
        }

        val hydrationTotal = safeAggregate(
            timeRange,
            metrics = setOf(HydrationRecord.VOLUME_TOTAL),
        ) { result ->
            result[HydrationRecord.VOLUME_TOTAL]?.let { volume ->
                AggregateTotal(volume.inMilliliters, result.dataOrigins.map { origin -> origin.packageName }.toSet())
            }
        }

        // When heart rate is not requested, no aggregate query is sent at all.
        val heartRateSummary = if (!includeHeartRate) {
            null
        } else {
            safeAggregate(
                timeRange,
                metrics = setOf(
                    HeartRateRecord.BPM_AVG,
                    HeartRateRecord.BPM_MIN,
                    HeartRateRecord.BPM_MAX,
                ),
            ) { result ->
                val averageBpm = result[HeartRateRecord.BPM_AVG]
                val minimumBpm = result[HeartRateRecord.BPM_MIN]
                val maximumBpm = result[HeartRateRecord.BPM_MAX]
                // All three values are required; a result with an average but no maximum yields no
                // summary instead of a partial one.
                if (averageBpm == null || minimumBpm == null || maximumBpm == null) {
                    null
                } else {
                    HeartRateSummary(
                        avgBpm = averageBpm.toDouble(),
                        minBpm = minimumBpm.toDouble(),
                        maxBpm = maximumBpm.toDouble(),
                        originPackages = result.dataOrigins.map { origin -> origin.packageName }.toSet(),
                    )
                }
            }
        }

        // Starts the sleep read 24 hours before the window so sessions that began before
        // startInstant are still among the candidates; which one counts is left to SleepAggregator
        // with the wake date.
        val sleepSearchStart = startInstant.minus(Duration.ofHours(24))
        val sleepResult = SleepAggregator.aggregateForWakeDate(
            sessions = safeReadRecords(SleepSessionRecord::class, TimeRangeFilter.between(sleepSearchStart, endExclusive)).map { session ->
                SleepSessionSample(
                    startTime = session.startTime,
                    endTime = session.endTime,
                    originPackage = session.metadata.dataOrigin.packageName,
                    stages = session.stages.map { stage ->
                        SleepStageSample(
                            stageType = stage.stage.toSleepStageType(),
                            durationSeconds = Duration.between(stage.startTime, stage.endTime).seconds.coerceAtLeast(0),
                            startTime = stage.startTime,
                            endTime = stage.endTime,
                        )
                    },
                )
            },
            wakeDate = date,
            zoneId = zoneId,
        )

        // Read once and reused for both the summary text and the aggregator samples.
        val exerciseRecords = safeReadRecords(ExerciseSessionRecord::class, timeRange)
        // Only the summary drops sessions whose end is not after their start; the samples built
        // below keep every record.
        val sessionsForSummary = exerciseRecords
            .filter { it.endTime.isAfter(it.startTime) }
            .groupBy { record ->
                val typeName = exerciseTypeName(record.exerciseType)
                val title = record.title
                // Titles are cut to 24 characters and quoted; blank or null titles add nothing, so
                // untitled sessions of one type share a group.
                val titleSuffix = if (title.isNullOrBlank()) "" else " \"${title.take(24)}\""
                "$typeName$titleSuffix"
            }
        // groupBy keeps first-seen key order. Two 30-minute runs and one 45-minute walk titled
        // Evening give: Running 60 min · Walking "Evening" 45 min. Each session is truncated to
        // whole minutes before summing, so a 59-second session adds 0.
        lastExerciseSummary = sessionsForSummary.entries.joinToString(" · ") { (key, sessions) ->
            val totalMin = sessions.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }
            "$key ${totalMin} min"
        }

        // The category uses the title as a fallback, so a session with an unmapped type and the
        // title "morning jog" is sent as RUN.
        val exerciseSessionSamples = exerciseRecords.map { session ->
            ExerciseSessionSample(
                startTime = session.startTime,
                endTime = session.endTime,
                category = categoryFor(session.exerciseType, session.title),
                originPackage = session.metadata.dataOrigin.packageName,
            )
        }

        val exerciseResult = ExerciseAggregator.aggregate(
            sessions = exerciseSessionSamples,
            aggregateDurationMinutes = exerciseMinutes?.value,
            aggregateOrigins = exerciseMinutes?.originPackages.orEmpty(),
        )

        // Only the latest resting reading in the window is kept; on equal times maxByOrNull
        // returns the first.
        val resting = safeReadRecords(RestingHeartRateRecord::class, timeRange)
            .maxByOrNull { it.time }
            ?.let { PointReading(it.beatsPerMinute.toDouble(), it.metadata.dataOrigin.packageName) }

        // For date D, the HRV window runs from 18:00 on D-1 to 12:00 on D in the given zone, which
        // is 18 hours unless a clock change falls inside it. It does not depend on the logical-day
        // window.
        val overnightWindowStart = date.minusDays(1).atTime(18, 0).atZone(zoneId).toInstant()
        val overnightWindowEnd = date.atTime(12, 0).atZone(zoneId).toInstant()
        // Cap the overnight window at now and skip it when it is empty.
        val hrvWindowEnd = minOf(overnightWindowEnd, nowInstant)
        // Empty when now is still before 18:00 on D-1, for example when D is in the future.
        val hrv = if (hrvWindowEnd <= overnightWindowStart) {
            null
        } else {
            val hrvSamples = safeReadRecords(
                HeartRateVariabilityRmssdRecord::class,
                TimeRangeFilter.between(overnightWindowStart, hrvWindowEnd),
            ).map { sample ->
                HrvSample(sample.metadata.dataOrigin.packageName, sample.time, sample.heartRateVariabilityMillis)
            }
            pickOvernightHrv(hrvSamples)
        }

        val glucoseRecords = safeReadRecords(BloodGlucoseRecord::class, timeRange)
        // Guarded because average() of an empty list is NaN, not null.
        val glucose = if (glucoseRecords.isEmpty()) {
            null
        } else {
            // The value is the mean of every reading in mg/dL (90 and 110 give 100), while the
            // origin comes only from the latest reading.
            PointReading(
                value = glucoseRecords.map { it.level.inMilligramsPerDeciliter }.average(),
                originPackage = glucoseRecords.maxByOrNull { it.time }?.metadata?.dataOrigin?.packageName,
            )
        }

        // Weight and body fat each keep only the latest reading in the window.
        val weight = safeReadRecords(WeightRecord::class, timeRange)
            .maxByOrNull { it.time }
            ?.let { PointReading(it.weight.inKilograms, it.metadata.dataOrigin.packageName) }

        val bodyFat = safeReadRecords(BodyFatRecord::class, timeRange)
            .maxByOrNull { it.time }
            ?.let { PointReading(it.percentage.value, it.metadata.dataOrigin.packageName) }

        // Metrics that were skipped or failed arrive here as null.
        return DailyMetricsAggregator.assemble(
            date = date,
            steps = steps,
            activeMinutes = exerciseMinutes,
            sleep = sleepResult,
            restingHr = resting,
            hrvMs = hrv,
            weightKg = weight,
            bodyFatPct = bodyFat,
            nutrition = nutritionTotals,
            hydrationMl = hydrationTotal,
            exercise = exerciseResult,
            heartRate = heartRateSummary,
            glucoseMgDl = glucose,
        )
    }

    /**
     * Every failure, including a missing permission, becomes null. Callers therefore cannot tell a
     * denied or failed query from a day with no data. Cancellation is not a failure and propagates.
     */
    private suspend fun <T> safeAggregate(
        timeRange: TimeRangeFilter,
        metrics: Set<AggregateMetric<*>>,
        mapper: (AggregationResult) -> T?,
    ): T? {
        // The mapper runs inside the try, so an exception it throws is also logged and turned into
        // null.
        return try {
            mapper(client.aggregate(AggregateRequest(metrics = metrics, timeRangeFilter = timeRange)))
        } catch (error: SecurityException) {
            Log.w(TAG, "Missing permission for Health Connect aggregate query: ${error.message}")
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "Health Connect aggregate failed: ${error.message}")
            null
        }
    }

    /**
     * Follows page tokens until none is returned. A failure on any page discards the pages already
     * collected and yields an empty list; cancellation propagates.
     */
    private suspend fun <T : Record> safeReadRecords(
        recordType: KClass<T>,
        timeRange: TimeRangeFilter,
    ): List<T> {
        return try {
            buildList {
                // A null token on the first request asks for the first page.
                var pageToken: String? = null
                do {
                    val response = client.readRecords(
                        ReadRecordsRequest(
                            recordType = recordType,
                            timeRangeFilter = timeRange,
                            pageToken = pageToken,
                        ),
                    )
                    // Pages are appended in the order they are returned; the loop ends when the
                    // response has no next-page token.
                    addAll(response.records)
                    pageToken = response.pageToken
                } while (pageToken != null)
            }
        } catch (error: SecurityException) {
            Log.w(TAG, "Missing permission for ${recordType.simpleName}: ${error.message}")
            emptyList()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "Failed reading ${recordType.simpleName}: ${error.message}")
            emptyList()
        }
    }

    /**
     * The exercise type takes priority over the title, so a strength session titled "bike ride"
     * stays STRENGTH.
     */
    private fun categoryFor(exerciseType: Int, title: String? = null): ExerciseCategory {
        return when {
            exerciseType in STRENGTH_EXERCISE_TYPES -> ExerciseCategory.STRENGTH
            exerciseType in WALK_EXERCISE_TYPES -> ExerciseCategory.WALK
            exerciseType in RUN_EXERCISE_TYPES -> ExerciseCategory.RUN
            exerciseType in CYCLE_EXERCISE_TYPES -> ExerciseCategory.CYCLE
            // Unmapped types fall back to a keyword scan of the session title.
            else -> titleCategory(title) ?: ExerciseCategory.OTHER
        }
    }

    private fun titleCategory(title: String?): ExerciseCategory? {
        // Locale.ROOT keeps lowercasing independent of the device language, so keyword matching
        // behaves the same everywhere. Titles that are blank after trimming yield null.
        val normalized = title?.lowercase(Locale.ROOT)?.trim()
        if (normalized.isNullOrEmpty()) return null
        return when {
            // Word boundaries stop partial matches: "walkabout" does not match, but "evening walk"
            // does. Patterns are tried in order, so a title with both "walk" and "run" becomes
            // WALK.
            Regex("\\b(walk|walking|hike|hiking)\\b").containsMatchIn(normalized) -> ExerciseCategory.WALK
            Regex("\\b(run|running|jog|jogging)\\b").containsMatchIn(normalized) -> ExerciseCategory.RUN
            Regex("\\b(bike|biking|cycle|cycling|ride)\\b").containsMatchIn(normalized) -> ExerciseCategory.CYCLE
            else -> null
        }
    }

    /**
     * Labels are used only for the summary text; any other type shows as "Type " followed by its
     * raw integer.
     */
    private fun exerciseTypeName(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Walking"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "Running"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "Treadmill"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "Cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "Stationary bike"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "Strength"
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "Weightlifting"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "Hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT -> "Other workout"
        else -> "Type $type"
    }

    /**
     * Every stage value not listed, including Health Connect's own unknown stage, maps to UNKNOWN.
     */
    private fun Int.toSleepStageType(): SleepStageType = when (this) {
        SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> SleepStageType.AWAKE_IN_BED
        SleepSessionRecord.STAGE_TYPE_AWAKE -> SleepStageType.AWAKE
        SleepSessionRecord.STAGE_TYPE_SLEEPING -> SleepStageType.SLEEPING
        SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> SleepStageType.OUT_OF_BED
        SleepSessionRecord.STAGE_TYPE_LIGHT -> SleepStageType.LIGHT
        SleepSessionRecord.STAGE_TYPE_DEEP -> SleepStageType.DEEP
        SleepSessionRecord.STAGE_TYPE_REM -> SleepStageType.REM
        else -> SleepStageType.UNKNOWN
    }
}
