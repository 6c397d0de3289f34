package com.tordavex.app

import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and plays the web page's part from a session file
 * (-Dsession=FILE): each step is a call {"call": "Plugin.method", "data": {...}}, an answer to the
 * permission screen {"permissionScreen": "grant" | "deny"}, {"foreground": true}, or records that
 * other apps put into Health Connect {"insert": [...]}. Prints one JSON line per result and event;
 * an answer's line carries the result of the call that showed the screen.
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
        var held: AppDriver.Result? = null
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            val out = JSONObject().put("step", i + 1)
            when {
                step.has("call") -> {
                    val (plugin, method) = step.getString("call").split('.')
                    val result = app.call(plugin, method, step.optJSONObject("data")?.toString() ?: "{}")
                    out.put("call", step.getString("call"))
                    if (result.done) {
                        out.put("result", JSONObject(result.toString()))
                    } else {
                        held = result
                        out.put("permissionScreen", JSONArray(app.permissionScreen))
                    }
                }
                step.has("permissionScreen") -> {
                    val asked = app.permissionScreen?.toList() ?: emptyList()
                    app.answerPermissionScreen(if (step.getString("permissionScreen") == "grant") asked else emptyList())
                    out.put("permissionScreen", step.getString("permissionScreen")).put("permissions", JSONArray(asked))
                    // The call that showed the screen ends once it is answered.
                    held?.let { call -> if (app.idleUntil { call.done }) out.put("result", JSONObject(call.toString())) }
                    held = null
                }
                step.has("foreground") -> {
                    app.foreground()
                    // With a key stored, the open sync starts at once.
                    app.idleUntil(1_000) { openSync }
                    out.put("foreground", true)
                }
                step.has("insert") -> {
                    out.put("inserted", app.insert(step.getJSONArray("insert")))
                }
            }
            // An open sync that the step started ends before its line.
            app.idleUntil { !openSync }
            println(out)
        }
        app.idleUntil { !openSync }
    }
}
