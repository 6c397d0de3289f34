package com.tordavex.app.health.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AggregatorsTest {
    private val wake = LocalDate.of(2026, 5, 10)

    private fun at(day: LocalDate, hour: Int, minute: Int = 0): Instant = day.atTime(hour, minute).toInstant(ZoneOffset.UTC)

    private fun night(from: Int, to: Int, app: String, stages: List<SleepStageSample> = emptyList()) =
        SleepSessionSample(at(wake.minusDays(1), from), at(wake, to), app, stages)

    @Test
    fun sleepMergesOverlappingSourcesAndSubtractsAwakeGaps() {
        val both = SleepAggregator.aggregateForWakeDate(listOf(night(22, 6, "oura"), night(23, 7, "whoop")), wake, ZoneOffset.UTC)!!
        assertEquals(9.0, both.hours, 0.0)
        assertEquals(setOf("oura", "whoop"), both.originPackages)
        val awake = SleepStageSample(SleepStageType.AWAKE, 3600, at(wake, 2), at(wake, 3))
        assertEquals(7.0, SleepAggregator.aggregateForWakeDate(listOf(night(22, 6, "oura", listOf(awake))), wake, ZoneOffset.UTC)!!.hours, 0.0)
    }

    @Test
    fun sleepIsCappedAtFourteenHoursAndFallsBackToTheLongestSessionEndingThatDay() {
        val long = SleepSessionSample(at(wake.minusDays(1), 18), at(wake, 10), "oura", emptyList())
        assertEquals(14.0, SleepAggregator.aggregateForWakeDate(listOf(long), wake, ZoneOffset.UTC)!!.hours, 0.0)
        val nap = SleepSessionSample(at(wake, 13), at(wake, 15), "oura", emptyList())
        assertEquals(2.0, SleepAggregator.aggregateForWakeDate(listOf(nap), wake, ZoneOffset.UTC)!!.hours, 0.0)
        assertNull(SleepAggregator.aggregateForWakeDate(emptyList(), wake, ZoneOffset.UTC))
    }

    private fun session(from: Int, fromMin: Int, to: Int, toMin: Int, category: ExerciseCategory, app: String? = "strava") =
        ExerciseSessionSample(at(wake, from, fromMin), at(wake, to, toMin), category, app)

    @Test
    fun exerciseCountsUnionMinutesPerCategoryAndCardio() {
        val result = ExerciseAggregator.aggregate(
            listOf(
                session(10, 0, 10, 30, ExerciseCategory.RUN),
                session(10, 20, 11, 0, ExerciseCategory.CYCLE, "garmin"),
                session(12, 0, 12, 30, ExerciseCategory.WALK),
                session(13, 0, 13, 20, ExerciseCategory.STRENGTH, " "),
                session(14, 0, 14, 0, ExerciseCategory.OTHER),
            ),
        )
        assertEquals(110.0, result.workoutMinutes!!, 0.0)
        assertEquals(60.0, result.cardioMinutes!!, 0.0)
        assertEquals(20.0, result.strengthMinutes!!, 0.0)
        assertEquals(emptySet<String>(), result.strengthOrigins)
        assertEquals(mapOf(ExerciseCategory.WALK to 30.0, ExerciseCategory.RUN to 30.0, ExerciseCategory.CYCLE to 40.0), result.typeMinutes)
        assertEquals(setOf("strava", "garmin"), result.cardioOrigins)
        val total = ExerciseAggregator.aggregate(listOf(session(12, 0, 12, 30, ExerciseCategory.WALK)), 45.0, setOf("fit"))
        assertEquals(45.0, total.workoutMinutes!!, 0.0)
        assertEquals(setOf("fit"), total.workoutOrigins)
        assertEquals(0.0, total.cardioMinutes!!, 0.0)
    }

    @Test
    fun dailyMetricsKeepOnlyPlausiblePositiveValues() {
        val metrics = DailyMetricsAggregator.assemble(
            date = wake,
            steps = AggregateTotal(0L, setOf("oura")),
            activeMinutes = AggregateTotal(25.0, setOf("fit")),
            exercise = ExerciseAggregator.aggregate(listOf(session(12, 0, 12, 30, ExerciseCategory.WALK))),
            glucoseMgDl = PointReading(104.6, "cgm"),
            bodyFatPct = PointReading(0.215, "scale"),
            heartRate = HeartRateSummary(80.0, 15.0, 150.0, setOf("strap")),
        ).readings
        assertFalse(MetricKey.STEPS in metrics)
        // A reported cardio total of zero wins over the fallbacks.
        assertFalse(MetricKey.ACTIVE_MINUTES in metrics)
        assertEquals(105.0, metrics.getValue(MetricKey.GLUCOSE).value, 0.0)
        assertEquals(21.5, metrics.getValue(MetricKey.BODY_FAT_PCT).value, 0.0)
        assertFalse(MetricKey.HR_AVG in metrics)
        assertEquals(30.0, metrics.getValue(MetricKey.WALK_MINUTES).value, 0.0)
        val high = DailyMetricsAggregator.assemble(date = wake, glucoseMgDl = PointReading(600.4, "cgm"), activeMinutes = AggregateTotal(25.0, setOf("fit")))
        assertNull(high.readings[MetricKey.GLUCOSE])
        assertEquals(25.0, high.readings.getValue(MetricKey.ACTIVE_MINUTES).value, 0.0)
    }
}
