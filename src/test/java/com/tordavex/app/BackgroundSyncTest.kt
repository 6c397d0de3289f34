package com.tordavex.app

import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.tordavex.app.health.sync.SyncScheduler
import com.tordavex.app.health.sync.SyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The periodic sync: SyncScheduler's work runs SyncWorker, which maps SyncCoordinator's outcome. */
class BackgroundSyncTest : AppTest() {

    @Test
    fun periodicWorkRunsTheSyncWhenItsPeriodAndNetworkAreMet() {
        insertTwoAppsTwoDays()
        grantCore()
        prefs.saveCredentials(KEY)
        SyncScheduler.schedulePeriodic(app.context)
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork(SyncScheduler.PERIODIC_WORK_NAME).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app.context)!!
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)
        // CoroutineWorker runs on its own dispatcher.
        app.idleUntil(30_000) { server.payloads.size == 3 && prefs.isBackfillCompleted() }
        assertEquals(3, server.payloads.size)
        assertTrue(prefs.isBackfillCompleted())
    }

    @Test
    fun workerMapsOutcomesToSuccessFailureAndRetry() {
        grantCore()
        val worker = TestListenableWorkerBuilder<SyncWorker>(app.context).build()
        prefs.saveCredentials(KEY)
        insertTwoAppsTwoDays()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        prefs.saveCredentials("wrong-key")
        prefs.setBackfillCompleted(false)
        assertEquals(ListenableWorker.Result.failure(), runBlocking { worker.doWork() })
        assertEquals("Key rejected: Key not recognized", prefs.getLastSyncStatus())
        server.stop()
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
    }
}
