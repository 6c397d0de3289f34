package com.tordavex.app

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.tordavex.app.health.data.HealthConnectPermissions
import com.tordavex.app.health.data.HealthPreferences
import com.tordavex.app.health.sync.SyncScheduler
import com.tordavex.stubs.IngestServer
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as the example does, with the ingest stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: AppDriver
    lateinit var server: IngestServer
    val prefs by lazy { HealthPreferences(app.context) }

    @Before
    fun setUpApp() {
        server = IngestServer(0, KEY)
        System.setProperty("tordavex.ingestUrl", "http://127.0.0.1:${server.port()}/api/v1/health-ingest/")
        app = AppDriver()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app.context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun stopServer() = server.stop()

    fun grantCore() = app.grant(*HealthConnectPermissions.CORE_READ_PERMISSIONS.toTypedArray())

    /** Steps and exercise from two apps, one and two days ago. */
    fun insertTwoAppsTwoDays() = app.insert(
        JSONArray(
            """[{"type":"steps","app":"com.ouraring.oura","daysAgo":1,"hour":9,"minutes":60,"count":6400},
            {"type":"steps","app":"com.ouraring.oura","daysAgo":2,"hour":9,"minutes":60,"count":5100},
            {"type":"exercise","app":"com.strava","daysAgo":1,"hour":18,"minutes":45,"exerciseType":56}]""",
        ),
    )

    fun periodicWork(): WorkInfo.State? = WorkManager.getInstance(app.context)
        .getWorkInfosForUniqueWork(SyncScheduler.PERIODIC_WORK_NAME).get().firstOrNull()?.state

    companion object {
        const val KEY = "test-key"
    }
}
