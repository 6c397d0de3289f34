package com.tordavex.app

import android.provider.MediaStore
import androidx.work.WorkInfo
import com.tordavex.app.health.data.HealthConnectPermissions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowServiceManager

/** One test a job, from the start, through MainActivity, the bridge and the plugins. */
class JobsTest : AppTest() {

    @Test
    fun startLoadsBothPluginsAndReplacesAnOldSchedule() {
        prefs.saveCredentials(KEY)
        app.start()
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork())
        assertEquals(2, prefs.getScheduleVersion())
        assertEquals("fileName is required", app.call("TordaVexFiles", "saveText", """{"text":"x"}""").rejected)
    }

    @Test
    fun saveTextWritesIntoDownloads() {
        app.start()
        val result = app.call("TordaVexFiles", "saveText", """{"fileName":"../a/report.txt","text":"héllo","mimeType":"text/plain"}""")
        assertEquals("Downloads/report.txt", result.resolved!!.getString("location"))
        val resolver = app.context.contentResolver
        val id = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { it.moveToLast(); it.getLong(0) }
        val bytes = resolver.openInputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("$id").build())!!.readBytes()
        assertEquals("héllo", String(bytes))
        assertEquals("text is required", app.call("TordaVexFiles", "saveText", """{"fileName":"a.txt"}""").rejected)
    }

    @Test
    fun isAvailableSaysAvailable() {
        app.start()
        val result = app.call("TordaVexHealth", "isAvailable").resolved!!
        assertTrue(result.getBoolean("available"))
        assertEquals(3, result.getInt("sdkStatus"))
    }

    @Test
    fun requestAccessGrantedSchedulesTheSync() {
        app.start()
        prefs.saveCredentials(KEY)
        val result = app.call("TordaVexHealth", "requestAccess")
        assertEquals(HealthConnectPermissions.CORE_READ_PERMISSIONS, app.permissionScreen!!.toSet())
        app.answerPermissionScreen(app.permissionScreen!!.toList())
        app.idleUntil { result.done }
        assertTrue(result.resolved!!.getBoolean("granted"))
        assertEquals(10, result.resolved!!.getInt("coreGrantedCount"))
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork())
    }

    @Test
    fun requestAccessWithoutHealthConnectIsNotGranted() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        app.start()
        val result = app.call("TordaVexHealth", "requestAccess").resolved!!
        assertFalse(result.getBoolean("granted"))
        assertFalse(result.getBoolean("available"))
    }

    @Test
    fun statusCountsGrantedCorePermissions() {
        app.grant(HealthConnectPermissions.CORE_READ_PERMISSIONS.first(), HealthConnectPermissions.HEART_RATE_PERMISSION)
        app.start()
        val status = app.call("TordaVexHealth", "status").resolved!!
        assertEquals(1, status.getInt("coreGrantedCount"))
        assertTrue(status.getBoolean("heartRateGranted"))
        assertFalse(status.getBoolean("connected"))
    }

    @Test
    fun setCredentialsKeepsTheKeyEncrypted() {
        grantCore()
        app.start()
        assertEquals("key is required", app.call("TordaVexHealth", "setCredentials", """{"key":"  "}""").rejected)
        val ok = app.call("TordaVexHealth", "setCredentials", """{"key":"secret-key-42","resetHour":30,"timezone":"Europe/Lisbon"}""")
        assertTrue(ok.resolved!!.getBoolean("ok"))
        assertEquals("secret-key-42", prefs.getApiKey())
        assertEquals(23, prefs.getResetHour())
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork())
        val file = File(app.context.dataDir, "shared_prefs/tordavex_health_secure_prefs.xml").readText()
        assertFalse(file.contains("secret-key-42"))
        assertTrue(app.call("TordaVexHealth", "status").resolved!!.getBoolean("hasCredentials"))
    }

    @Test
    fun syncNowPostsEachDayAndSource() {
        insertTwoAppsTwoDays()
        grantCore()
        app.start()
        prefs.saveCredentials(KEY)
        val result = app.call("TordaVexHealth", "syncNow").resolved!!
        assertTrue(result.getBoolean("synced"))
        assertEquals(3, result.getInt("requestsSent"))
        assertEquals("syncFinished", app.events.single().first)
        assertTrue(server.payloads.any { "\"source\":\"health_connect_oura\"" in it && "\"steps\":6400" in it })
        assertTrue(server.payloads.any { "\"source\":\"health_connect_strava\"" in it && "\"run_minutes\":45" in it })
    }

    @Test
    fun resendHistorySendsTheHistoryAgain() {
        insertTwoAppsTwoDays()
        grantCore()
        app.start()
        prefs.saveCredentials(KEY, resetHour = 0)
        app.call("TordaVexHealth", "syncNow")
        assertEquals(0, app.call("TordaVexHealth", "syncNow").resolved!!.getInt("requestsSent"))
        val result = app.call("TordaVexHealth", "resendHistory").resolved!!
        assertEquals(3, result.getInt("requestsSent"))
        assertEquals(6, server.payloads.size)
    }

    @Test
    fun heartRateOnAsksForThePermissionAndOffIsImmediate() {
        app.start()
        val on = app.call("TordaVexHealth", "setHeartRateEnabled", """{"enabled":true}""")
        assertEquals(listOf(HealthConnectPermissions.HEART_RATE_PERMISSION), app.permissionScreen!!.toList())
        app.answerPermissionScreen(app.permissionScreen!!.toList())
        app.idleUntil { on.done }
        assertTrue(on.resolved!!.getBoolean("granted"))
        assertTrue(prefs.isHeartRateEnabled())
        val off = app.call("TordaVexHealth", "setHeartRateEnabled", """{"enabled":false}""").resolved!!
        assertFalse(off.getBoolean("heartRateEnabled"))
        assertNull(app.permissionScreen)
    }

    @Test
    fun disconnectCancelsWorkAndClearsTheKey() {
        grantCore()
        app.start()
        app.call("TordaVexHealth", "setCredentials", """{"key":"k"}""")
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork())
        assertTrue(app.call("TordaVexHealth", "disconnect").resolved!!.getBoolean("ok"))
        assertEquals(WorkInfo.State.CANCELLED, periodicWork())
        assertFalse(prefs.hasApiKey())
    }

    @Test
    fun openSyncRunsOnResumeAtMostOncePerTwoMinutes() {
        insertTwoAppsTwoDays()
        grantCore()
        app.start()
        prefs.saveCredentials(KEY)
        app.foreground()
        app.idleUntil { app.events.size == 2 }
        assertEquals(listOf("syncStarted", "syncFinished"), app.events.map { it.first })
        assertTrue(app.events.last().second.getBoolean("synced"))
        app.foreground()
        app.idleUntil(500) { false }
        assertEquals(2, app.events.size)
    }
}
