package com.tordavex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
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
import androidx.test.core.app.ApplicationProvider
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.tordavex.stubs.AndroidKeyStoreStub
import com.tordavex.stubs.ShadowHealthConnectManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * Does the web page's part under Robolectric: starts MainActivity with the device stand-ins from
 * stubs/, sends calls to the bridge, hears its events and answers the Health Connect permission
 * screen as a user would. WorkManager is initialised by the caller, as the device's manifest does.
 */
class AppDriver(private val onEvent: (String, JSObject) -> Unit = { _, _ -> }) {
    val context: Application = ApplicationProvider.getApplicationContext()
    val events = mutableListOf<Pair<String, JSObject>>()
    private var answered: ShadowActivity.PermissionsRequest? = null
    lateinit var controller: ActivityController<MainActivity>
        private set
    val activity: MainActivity
        get() = controller.get()

    /** One call's end: exactly one of [resolved] and [rejected] is set once it is done. */
    class Result {
        @Volatile var resolved: JSObject? = null
        @Volatile var rejected: String? = null
        val done: Boolean
            get() = resolved != null || rejected != null

        override fun toString(): String =
            rejected?.let { JSObject().put("reject", it).toString() } ?: JSObject().put("resolve", resolved).toString()
    }

    init {
        AndroidKeyStoreStub.install()
        ShadowHealthConnectManager.install()
    }

    fun start(): AppDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.bridge.onEvent = { name, data ->
            synchronized(events) { events += name to data }
            onEvent(name, data)
        }
        return this
    }

    /** Sends a call and waits until it ends or the permission screen shows. */
    fun call(plugin: String, method: String, data: String = "{}"): Result {
        val result = Result()
        val json = JSObject(data)
        activity.bridge.call(plugin, method, json, PluginCall(json, { result.resolved = it }, { result.rejected = it }))
        idleUntil { result.done || permissionScreen != null }
        return result
    }

    /** The permission request on screen, until it is answered. */
    private val openRequest: ShadowActivity.PermissionsRequest?
        get() = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }

    /** The permissions the screen asks for while it shows, else null. */
    val permissionScreen: Array<String>?
        get() = openRequest?.requestedPermissions

    /** Grants [granted] of the permissions the screen asks for, denies the rest, and closes it. */
    fun answerPermissionScreen(granted: Collection<String>) {
        val request = openRequest ?: error("No permission screen")
        answered = request
        val results = request.requestedPermissions.map { permission ->
            if (permission in granted) {
                grant(permission)
                PackageManager.PERMISSION_GRANTED
            } else {
                PackageManager.PERMISSION_DENIED
            }
        }
        // The answer comes back as the permission activity's result, as on a device.
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK,
            Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray()),
        )
    }

    /** What the user grants in Health Connect, as the client reads it. */
    fun grant(vararg permissions: String) {
        for (permission in permissions) {
            context.packageManager.grantRuntimePermission(context.packageName, permission, Process.myUserHandle())
            shadowOf(context).grantPermissions(permission)
        }
    }

    /** Brings the app back to the foreground. */
    fun foreground() {
        controller.pause().resume()
    }

    /** Puts in records as other apps would write them; returns how many. */
    fun insert(records: JSONArray): Int {
        val list = (0 until records.length()).map { record(records.getJSONObject(it)) }
        runBlocking { HealthConnectClient.getOrCreate(context).insertRecords(list) }
        return list.size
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

    /** Runs the main looper until [condition] holds, for at most [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 60_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }
}
