/*
 * Checks how one day's readings are split by the app that recorded them and written as ingest
 * JSON. DailyMetricsAggregator.assemble gathers a day's readings, each carrying its origin
 * packages. OriginClassifier.partitionBySource turns them into one payload per source.
 * PayloadSerializer then writes a payload together with the zone and the reset hour.
 */
package com.tordavex.app.health.domain

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class OriginAndPayloadTest {
    private val day = LocalDate.of(2026, 5, 10)

    @Test
    fun oneKnownSourceKeepsItsBadgeAndSeveralFallBackToHealthConnect() {
        // Surrounding spaces and blank entries are ignored, so the set counts as a single Oura
        // origin.
        assertEquals(SyncSource.HEALTH_CONNECT_OURA, OriginClassifier.classify(setOf(" com.ouraring.oura ", "")))
        // Two known apps together do not keep either badge and fall back to plain Health Connect.
        assertEquals(SyncSource.HEALTH_CONNECT, OriginClassifier.classify(setOf(OriginClassifier.OURA_PACKAGE, OriginClassifier.STRAVA_PACKAGE)))
        // A known package is shown by its friendly name and an unknown one by its package, joined
        // with " + ".
        assertEquals("Oura + my.app", OriginClassifier.friendlySourceName(setOf(OriginClassifier.OURA_PACKAGE, "my.app")))
    }

    @Test
    fun partitionGivesOnePayloadPerSource() {
        val daily = DailyMetricsAggregator.assemble(
            date = day,
            steps = AggregateTotal(6400L, setOf(OriginClassifier.OURA_PACKAGE)),
            weightKg = PointReading(71.35, OriginClassifier.GARMIN_PACKAGE),
            hydrationMl = AggregateTotal(0.2, setOf(OriginClassifier.GARMIN_PACKAGE)),
        )
        // Oura's steps and Garmin's weight end up in separate payloads. Garmin's hydration of 0.2
        // ml does not appear among Garmin's values.
        val payloads = OriginClassifier.partitionBySource(daily).associateBy { it.source }
        assertEquals(mapOf(MetricKey.STEPS to 6400.0), payloads.getValue(SyncSource.HEALTH_CONNECT_OURA).values)
        assertEquals(mapOf(MetricKey.WEIGHT_KG to 71.35), payloads.getValue(SyncSource.HEALTH_CONNECT_GARMIN).values)
        // A day with no readings gives no payloads at all, not one empty payload.
        assertEquals(emptyList<DailyIngestPayload>(), OriginClassifier.partitionBySource(DailyMetricsAggregator.assemble(date = day)))
    }

    @Test
    fun serializerTruncatesWholeNumberFieldsAndOmitsUnknownValues() {
        val payload = DailyIngestPayload(
            day, SyncSource.HEALTH_CONNECT_STRAVA,
            mapOf(MetricKey.STEPS to 1234.9, MetricKey.CALORIES_KCAL to 640.7, MetricKey.WEIGHT_KG to 71.35, MetricKey.HRV_MS to Double.NaN, MetricKey.FAT_G to 0.0),
        )
        // A reset hour of 30 comes out as 23 in the JSON, the last hour of a day.
        val json = JSONObject(PayloadSerializer.toIngestJson(payload, ZoneId.of("Europe/Lisbon"), 30))
        assertEquals("health_connect_strava", json.getString("source"))
        assertEquals("2026-05-10", json.getString("date"))
        assertEquals("Europe/Lisbon", json.getString("timezone"))
        assertEquals(23, json.getInt("reset_hour"))
        // Whole-number fields are truncated, not rounded: 1234.9 gives 1234 and 640.7 gives 640.
        assertEquals("1234", json.get("steps").toString())
        assertEquals("640", json.get("calories_kcal").toString())
        assertEquals(71.35, json.getDouble("weight_kg"), 0.0)
        // Both a NaN value and a zero value are left out of the JSON.
        assertFalse(json.has("hrv_ms") || json.has("fat_g"))
    }
}
