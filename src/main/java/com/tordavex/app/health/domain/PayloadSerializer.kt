/*
 * Builds JSON request bodies with org.json: a one-field test ping, and a daily ingest body holding
 * the source wire value, ISO date, zone id, clamped reset hour and one top-level field per metric.
 */
package com.tordavex.app.health.domain

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object PayloadSerializer {
    private val DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE

    fun toTestPingJson(): String {
        return JSONObject()
            .put("test", true)
            .toString()
    }

    /**
     * `reset_hour` é limitado a 0..23 (default 4). Os valores de métricas vão
     * como campos de topo; valores não finitos ou <= 0 são omitidos.
     */
    fun toIngestJson(
        payload: DailyIngestPayload,
        zoneId: ZoneId = ZoneId.systemDefault(),
        resetHour: Int = 4,
    ): String {
        // Out-of-range reset hours are clamped, e.g. 30 becomes 23 and -1 becomes 0.
        val json = JSONObject()
            .put("source", payload.source.wireValue)
            .put("date", DATE_FORMATTER.format(payload.date))
            .put("timezone", zoneId.id)
            .put("reset_hour", resetHour.coerceIn(0, 23))
        for ((key, value) in payload.values) {
            // The same positive-finite filter is applied here, so payloads that reach this method
            // by other paths are also filtered.
            if (value.isInfinite() || value.isNaN() || value <= 0.0) continue
            val wireValue: Any = when (key) {
                // toLong truncates toward zero, so 1234.9 steps is sent as 1234.
                MetricKey.STEPS, MetricKey.CALORIES_KCAL, MetricKey.WATER_ML -> value.toLong()
                else -> value
            }
            json.put(key.wireField, wireValue)
        }

        return json.toString()
    }
}
