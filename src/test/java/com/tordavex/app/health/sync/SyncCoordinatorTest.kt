/*
 * Runs the sync coordinator end to end against the Health Connect store, prefs and ingest server
 * that the AppTest base provides. Each test grants the core permissions and saves credentials. It
 * then inserts steps with stepsOn, calls runSync, and checks the outcome, the backfill state kept
 * in prefs and the payloads the server received. The backfill tests depend on prefs carrying
 * pending dates and limiter state from one coordinator to the next.
 */
package com.tordavex.app.health.sync

import androidx.health.connect.client.HealthConnectClient
import com.tordavex.app.AppTest
import com.tordavex.app.health.data.ChangesGate
import com.tordavex.app.health.data.HealthConnectPermissions
import com.tordavex.app.health.data.IngestApiClient
import com.tordavex.app.health.data.answeringServer
import com.tordavex.app.health.domain.RateLimiter
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncCoordinatorTest : AppTest() {
    private val today = LocalDate.now()

    /**
     * Inserts one Strava steps record at 09:00 for each number of days ago, with 100 plus that
     * number as its count; for example, 3 days ago gives 103 steps.
     */
    private fun stepsOn(vararg daysAgo: Int) = app.insert(
        JSONArray(daysAgo.joinToString(",", "[", "]") { """{"type":"steps","app":"com.strava","daysAgo":$it,"hour":9,"count":${100 + it}}""" }),
    )

    @Test
    fun changedDatesAreSentOnlyWithinTheLateDataWindow() = runBlocking {
        grantCore()
        // The backfill is marked done and a fresh changes token is committed, so the first run
        // finds no changes and sends nothing.
        prefs.saveCredentials(KEY, resetHour = 0)
        prefs.setSleepAlgorithmVersion(3)
        prefs.setBackfillCompleted(true)
        ChangesGate(HealthConnectClient.getOrCreate(app.context), prefs).let {
            it.commit(it.freshToken(HealthConnectPermissions.CORE_READ_PERMISSIONS), HealthConnectPermissions.CORE_READ_PERMISSIONS)
        }
        val coordinator = SyncCoordinator(app.context, prefs)
        assertEquals(SyncOutcome.Synced(0, 0, null), coordinator.runSync())
        // Of the changes 3 and 10 days ago, only the one 3 days ago is sent; the one 10 days ago
        // lies outside the late-data window.
        stepsOn(3, 10)
        assertEquals(1, (coordinator.runSync() as SyncOutcome.Synced).requestsSent)
        assertTrue(server.payloads.single().contains("\"date\":\"${today.minusDays(3)}\""))
    }

    @Test
    fun backfillProgressIsKeptAcrossARateLimitedRun() = runBlocking {
        grantCore()
        prefs.saveCredentials(KEY)
        stepsOn(1, 2, 3)
        val now = System.currentTimeMillis()
        // 29 sends a minute ago leave room for one more within the hour.
        prefs.saveRateLimiter(RateLimiter(List(29) { now - 60_000 }), now)
        val limited = SyncCoordinator(app.context, prefs).runSync(true) as SyncOutcome.RateLimited
        // The one allowed send goes out and 28 dates stay pending, the next of them two days ago.
        assertEquals(28, limited.remainingBackfill)
        assertEquals(today.minusDays(2), prefs.getPendingBackfillDates().first())
        assertFalse(prefs.isBackfillCompleted())
        prefs.saveRateLimiter(RateLimiter(), now)
        // With a fresh limiter, the two remaining days that have steps are sent. Together with the
        // limited run's one send, that gives the server's 3 payloads, one per day with steps.
        assertEquals(SyncOutcome.Synced(2, 0, null), SyncCoordinator(app.context, prefs).runSync(true))
        assertTrue(prefs.isBackfillCompleted())
        assertEquals(3, server.payloads.size)
    }

    @Test
    fun backfillDatesStayPendingAfterAClientFailure() = runBlocking {
        grantCore()
        prefs.saveCredentials(KEY)
        stepsOn(1, 2)
        // A server answering 422 rejects both days. The run sends nothing and counts 2 in the
        // outcome's second field, while both dates stay pending, newest first.
        val rejecting = answeringServer(422, """{"error": "Bad payload"}""")
        val failed = SyncCoordinator(app.context, prefs, IngestApiClient("http://127.0.0.1:${rejecting.address.port}/")).runSync(true)
        rejecting.stop(0)
        assertEquals(SyncOutcome.Synced(0, 2, null), failed)
        assertEquals(listOf(today.minusDays(1), today.minusDays(2)), prefs.getPendingBackfillDates())
        // Against the usual server the two pending dates go out and the backfill is marked
        // complete.
        assertEquals(SyncOutcome.Synced(2, 0, null), SyncCoordinator(app.context, prefs).runSync(true))
        assertTrue(prefs.isBackfillCompleted())
    }
}
