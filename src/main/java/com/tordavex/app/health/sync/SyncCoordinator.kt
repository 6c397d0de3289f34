/*
 * Runs one health-data sync pass and reports a SyncOutcome. It checks the key and Health Connect
 * permissions, then picks the logical dates to send. Those dates are either a persisted 30-day
 * backfill list or, after backfill, the foreground dates plus recently changed dates. Each date is
 * read, split into per-source payloads and sent through the rate limiter. Pending backfill dates,
 * rate-limiter state and last-sync status are kept in HealthPreferences. The change token is
 * committed only when a pass finishes without being stopped.
 */
package com.tordavex.app.health.sync

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import com.tordavex.app.health.data.ChangesCheck
import com.tordavex.app.health.data.ChangesGate
import com.tordavex.app.health.data.HealthConnectPermissions
import com.tordavex.app.health.data.HealthConnectReader
import com.tordavex.app.health.data.HealthPreferences
import com.tordavex.app.health.data.IngestApiClient
import com.tordavex.app.health.data.IngestResult
import com.tordavex.app.health.domain.DailyHealthMetrics
import com.tordavex.app.health.domain.LogicalDayPolicy
import com.tordavex.app.health.domain.OriginClassifier
import com.tordavex.app.health.domain.RateLimiter
import com.tordavex.app.health.domain.SleepAggregator
import java.time.Instant
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncCoordinator(
    private val context: Context,
    private val prefs: HealthPreferences = HealthPreferences(context),
    private val apiClient: IngestApiClient = IngestApiClient(),
) {
    /**
     * RUN_LOCK lives in the companion object, so runs from every SyncCoordinator instance in the
     * process are serialized, not just calls on this instance.
     */
    suspend fun runSync(force: Boolean = false): SyncOutcome = RUN_LOCK.withLock {
        runSyncLocked(force)
    }

    private suspend fun runSyncLocked(force: Boolean): SyncOutcome {
        // The checks run from cheapest to most expensive, and each failed check returns Skipped
        // before any Health Connect client is created.
        val apiKey = prefs.getApiKey() ?: return SyncOutcome.Skipped("No TordaVex key configured")
        val status = HealthConnectPermissions.inspectStatus(context)
        if (!status.isSdkAvailable) return SyncOutcome.Skipped("Health Connect unavailable")
        if (!status.hasAnyReadPermission) return SyncOutcome.Skipped("No Health Connect read permissions granted")

        val client = HealthConnectClient.getOrCreate(context)
        val reader = HealthConnectReader(client)
        val zoneId = prefs.getZoneId()
        val resetHour = prefs.getResetHour()
        val zonedNow = ZonedDateTime.now(zoneId)
        // endTime is the same instant for every readDay call in this pass, so all dates are read
        // up to one fixed "now".
        val endTime = zonedNow.toInstant()

        val logicalDate = LogicalDayPolicy.logicalDateAtSend(zonedNow)

        // Heart rate is only read when both the user toggle and the permission allow it.
        val heartRateEnabled = prefs.isHeartRateEnabled() && status.heartRateGranted
        val granted = if (heartRateEnabled) {
            status.grantedPermissions
        } else {
            // Dropping the heart-rate permission here means both the change check and the
            // committed token cover only the record types that are actually read.
            status.grantedPermissions - HealthConnectPermissions.HEART_RATE_PERMISSION
        }

        val changesGate = ChangesGate(client, prefs)
        // The token is taken before any reading and is only committed at the end of a completed
        // pass. A pass that stops early therefore leaves the previous token in place.
        val pendingToken = changesGate.freshToken(granted)
        val rateLimiter = prefs.loadRateLimiter()

        // An older sleep algorithm version restarts the backfill so recent days are re-read and re-sent.
        if (prefs.getSleepAlgorithmVersion() < SleepAggregator.ALGORITHM_VERSION) {
            // Clearing the pending list makes the backfill branch below rebuild a fresh 30-day
            // list.
            prefs.setBackfillCompleted(false)
            prefs.setPendingBackfillDates(emptyList())
            prefs.setSleepAlgorithmVersion(SleepAggregator.ALGORITHM_VERSION)
        }

        val backfillMode = !prefs.isBackfillCompleted()
        val datesToSend = when {
            backfillMode -> {
                // A non-empty persisted list is reused, so an interrupted backfill resumes with
                // only its unfinished dates. A new list is computed and saved only when nothing is
                // pending.
                prefs.getPendingBackfillDates().ifEmpty {
                    LogicalDayPolicy.backfillDates(logicalDate, 30).also {
                        prefs.setPendingBackfillDates(it)
                    }
                }.toMutableList()
            }
            else -> {
                val foreground = LogicalDayPolicy.datesToSync(zonedNow, resetHour)
                // force bypasses the dirty-gate but NOT the 30/hr rate limiter or its throttle.
                when (val changes = if (force) ChangesCheck.FullSync else changesGate.check(granted)) {
                    is ChangesCheck.NoChanges -> {
                        // When nothing has changed, the pass commits the token and returns without
                        // reading or sending anything, and the previous source label is kept.
                        changesGate.commit(pendingToken, granted)
                        val completedAt = Instant.now().toEpochMilli()
                        prefs.setLastSync(completedAt, "Up to date", prefs.getLastSourceLabel())
                        return SyncOutcome.Synced(requestsSent = 0, backfillRemaining = 0, sourceLabel = prefs.getLastSourceLabel())
                    }
                    is ChangesCheck.FullSync -> foreground.toMutableList()
                    is ChangesCheck.Changed -> {
                        // Foreground dates plus changed dates inside the late-data window, newest first.
                        val windowStart = logicalDate.minusDays(LATE_DATA_DAYS)
                        // Example: with logicalDate D, windowStart is D minus 7. A change landing
                        // on D minus 9 is dropped, D minus 3 is kept, and anything after D is
                        // dropped. distinct removes overlap with the foreground dates.
                        val touched = changes.touched.map { it.atZone(zoneId).toLocalDate() }
                        (foreground + touched)
                            .filter { !it.isBefore(windowStart) && !it.isAfter(logicalDate) }
                            .distinct()
                            .sortedDescending()
                            .toMutableList()
                    }
                }
            }
        }

        // Today is always read; it also supplies the source label.
        val todayMetrics = reader.readDay(logicalDate, zoneId, endTime, heartRateEnabled)
        // This must come right after today's readDay, because lastExerciseSummary holds the
        // reader's state from that call.
        prefs.setLastExerciseSummary(reader.lastExerciseSummary)
        val sourceDescription = resolveSourceLabel(todayMetrics)

        // An explicit iterator lets finished backfill dates be removed from datesToSend in place.
        // The shortened list is then persisted after each removal.
        val iterator = datesToSend.iterator()
        var sent = 0
        var rateLimited = false

        dates@ while (iterator.hasNext()) {
            val date = iterator.next()
            // Today was already read above, so it is not read a second time.
            val dailyMetrics = if (date == logicalDate) {
                todayMetrics
            } else {
                reader.readDay(date, zoneId, endTime, heartRateEnabled)
            }

            val payloads = OriginClassifier.partitionBySource(dailyMetrics)
            if (payloads.isEmpty()) {
                // In backfill, a date with no data counts as done and leaves the pending list.
                // Outside backfill it is simply skipped.
                if (backfillMode) {
                    iterator.remove()
                    prefs.setPendingBackfillDates(datesToSend)
                }
                continue
            }

            var dateSuccess = true
            for (payload in payloads) {
                val now = System.currentTimeMillis()
                val throttle = if (backfillMode) RateLimiter.BACKFILL_SPACING_MILLIS else 0L
                val delayMs = rateLimiter.nextDelayMillis(now, throttle)
                // If the limiter refuses, the whole date loop stops and the current date stays
                // pending.
                if (!rateLimiter.canSend(now)) {
                    rateLimited = true
                    break@dates
                }
                if (delayMs > 0) delay(delayMs)

                val sendAt = System.currentTimeMillis()
                // The check is repeated after the delay, because time has passed and the limiter's
                // window may differ from the earlier check.
                if (!rateLimiter.canSend(sendAt)) {
                    rateLimited = true
                    break@dates
                }
                // The send is recorded and persisted before the network call, so a failed or
                // crashed request still counts against the limit.
                rateLimiter.recordSent(sendAt)
                prefs.saveRateLimiter(rateLimiter, sendAt)

                when (val result = apiClient.sendDayPayload(apiKey, payload, zoneId, resetHour)) {
                    is IngestResult.Success -> sent++
                    is IngestResult.Unauthorized -> {
                        prefs.setLastSync(sendAt, "Key rejected: ${result.message}", sourceDescription)
                        // Unauthorized and transient failures end the pass at once. The token
                        // stays uncommitted and any pending backfill dates remain for the next
                        // run.
                        return SyncOutcome.Unauthorized(result.message)
                    }
                    is IngestResult.TransientFailure -> {
                        Log.w(TAG, "Transient ingest failure for $date (${result.statusCode}): ${result.message}")
                        prefs.setLastSync(sendAt, "Retry pending (${result.message})", sourceDescription)
                        return SyncOutcome.RetryableError(result.message)
                    }
                    is IngestResult.ClientFailure -> {
                        // Per-date isolation: a 4xx for one date must not block the rest of backfill.
                        Log.w(TAG, "Client failure for $date (${result.statusCode}): ${result.message}")
                        // The date is marked unsuccessful so it stays pending in backfill, but its
                        // remaining payloads and later dates are still sent.
                        dateSuccess = false
                    }
                }
            }

            // A backfill date is removed only when every one of its payloads succeeded.
            if (backfillMode && dateSuccess) {
                iterator.remove()
                prefs.setPendingBackfillDates(datesToSend)
            }
        }

        // Backfill completes only when every date was either sent successfully or found empty. A
        // date kept by a client failure holds backfill open for the next run.
        if (backfillMode && datesToSend.isEmpty()) {
            prefs.setBackfillCompleted(true)
            prefs.setPendingBackfillDates(emptyList())
        }

        val completedAt = Instant.now().toEpochMilli()

        if (rateLimited) {
            // waitMs is the limiter's delay from completedAt with no extra throttle. It is
            // returned so the caller can schedule the next attempt.
            val waitMs = rateLimiter.nextDelayMillis(completedAt)
            prefs.setLastSync(
                completedAt,
                if (backfillMode) "Hourly rate limit reached (${datesToSend.size} backfill days remaining)" else "Hourly rate limit reached (30 req/hr)",
                sourceDescription,
            )
            return SyncOutcome.RateLimited(remainingBackfill = if (backfillMode) datesToSend.size else 0, nextWindowDelayMs = waitMs)
        }

        // Only after a fully successful pass do we persist the tokens/snapshot, so a failed or
        // stopped sync is re-detected next time instead of silently skipped.
        changesGate.commit(pendingToken, granted)

        // In backfill mode the complete message is chosen even if dates remain because of client
        // failures; backfillRemaining in the returned outcome still reports them.
        val message = when {
            backfillMode -> "30-day backfill complete ($sent sent)"
            sent > 0 -> "Synced $sent payload(s)"
            else -> "No new health records for today"
        }
        prefs.setLastSync(completedAt, message, sourceDescription)

        return SyncOutcome.Synced(requestsSent = sent, backfillRemaining = if (backfillMode) datesToSend.size else 0, sourceLabel = sourceDescription)
    }

    /**
     * Collects origin packages from every reading of the given day and returns null when there are
     * none. Each package whose application info or label lookup throws yields null to
     * friendlySourceName instead of failing.
     */
    private fun resolveSourceLabel(daily: DailyHealthMetrics): String? {
        val origins = daily.readings.values.flatMap { it.originPackages }.toSet()
        if (origins.isEmpty()) return null
        val pm = context.packageManager
        return OriginClassifier.friendlySourceName(origins) { pkg ->
            runCatching {
                val info = pm.getApplicationInfo(pkg, 0)
                pm.getApplicationLabel(info).toString()
            }.getOrNull()
        }
    }

    companion object {
        private const val TAG = "SyncCoordinator"
        /**
         * Sets how many days back from logicalDate a changed record may still pull its date into a
         * non-backfill pass.
         */
        private const val LATE_DATA_DAYS = 7L
        private val RUN_LOCK = Mutex()
    }
}
