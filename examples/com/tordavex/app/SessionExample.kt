package com.tordavex.app

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and plays the web page's part from a session file
 * (-Dsession=FILE): each step is a call {"call": "Plugin.method", "data": {...}}, an answer to the
 * permission screen {"permissionScreen": "grant" | "deny"}, {"foreground": true}, or records that
 * other apps put into Health Connect {"insert": [...]}. Prints one JSON line per result and event.
 */
@RunWith(RobolectricTestRunner::class)
class SessionExample {
    private var openSync = false

    @Test
    fun run() {
        val session = JSONObject(File(System.getProperty("session", "examples/session.json")).readText())
        val app = AppDriver { name, data ->
            println(JSONObject().put("event", name).put("data", data))
            if (name == "syncStarted") openSync = true
            if (name == "syncFinished") openSync = false
        }
        WorkManager.initialize(app.context, Configuration.Builder().build())
        app.start()
        val steps = session.getJSONArray("steps")
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            val out = JSONObject().put("step", i + 1)
            when {
                step.has("call") -> {
                    val (plugin, method) = step.getString("call").split('.')
                    val result = app.call(plugin, method, step.optJSONObject("data")?.toString() ?: "{}")
                    out.put("call", step.getString("call"))
                    if (result.done) out.put("result", JSONObject(result.toString())) else out.put("permissionScreen", JSONArray(app.permissionScreen))
                }
                step.has("permissionScreen") -> {
                    val asked = app.permissionScreen?.toList() ?: emptyList()
                    app.answerPermissionScreen(if (step.getString("permissionScreen") == "grant") asked else emptyList())
                    out.put("permissionScreen", step.getString("permissionScreen")).put("permissions", JSONArray(asked))
                }
                step.has("foreground") -> {
                    app.foreground()
                    // With a key stored, the open sync starts at once.
                    app.idleUntil(1_000) { openSync }
                    out.put("foreground", true)
                }
                step.has("insert") -> {
                    val records = step.getJSONArray("insert").let { list -> (0 until list.length()).map { record(list.getJSONObject(it)) } }
                    app.insert(records)
                    out.put("inserted", records.size)
                }
            }
            // A call that showed the permission screen ends when the screen is answered.
            app.idleUntil { !openSync }
            println(out)
        }
        app.idleUntil { !openSync }
    }

    /** One record: type, app, daysAgo, hour, minutes and the type's value. */
    private fun record(json: JSONObject): Record {
        val zone = ZoneId.systemDefault()
        val start = LocalDate.now(zone).minusDays(json.optLong("daysAgo")).atTime(json.optInt("hour"), 0).atZone(zone).toInstant()
        val end = start.plusSeconds(json.optLong("minutes", 1) * 60)
        val metadata = Metadata(
            Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, "", DataOrigin(json.getString("app")), Instant.EPOCH, null, 0, null,
        )
        return when (val type = json.getString("type")) {
            "steps" -> StepsRecord(start, null, end, null, json.getLong("count"), metadata)
            "exercise" -> ExerciseSessionRecord(
                startTime = start, startZoneOffset = null, endTime = end, endZoneOffset = null, metadata = metadata,
                exerciseType = json.getInt("exerciseType"), title = json.optString("title").ifEmpty { null }, exerciseRoute = null,
            )
            "sleep" -> SleepSessionRecord(startTime = start, startZoneOffset = null, endTime = end, endZoneOffset = null, metadata = metadata)
            "weight" -> WeightRecord(start, null, Mass.kilograms(json.getDouble("kg")), metadata)
            "heartRate" -> HeartRateRecord(
                start, null, end, null,
                json.getJSONArray("bpm").let { bpm -> (0 until bpm.length()).map { HeartRateRecord.Sample(start.plusSeconds(it * 60L), bpm.getLong(it)) } },
                metadata,
            )
            "nutrition" -> NutritionRecord(
                startTime = start, startZoneOffset = null, endTime = end, endZoneOffset = null, metadata = metadata,
                energy = Energy.kilocalories(json.getDouble("kcal")), protein = Mass.grams(json.getDouble("proteinG")),
            )
            else -> error("Unknown record type $type")
        }
    }
}
