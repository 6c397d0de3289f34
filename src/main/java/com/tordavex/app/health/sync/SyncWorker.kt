/*
 * Runs one sync cycle per WorkManager invocation by creating a SyncCoordinator, awaiting runSync,
 * and mapping its outcome to a WorkManager result. Synced, Skipped and RateLimited report success,
 * Unauthorized reports failure, and only RetryableError asks for a retry.
 */
package com.tordavex.app.health.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * [CoroutineWorker] that delegates all cycle logic to [SyncCoordinator]
 * and translates the semantic result into WorkManager outcomes.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        // A fresh coordinator is built on each run, so the worker itself keeps no state between
        // runs.
        val coordinator = SyncCoordinator(applicationContext)
        return when (val outcome = coordinator.runSync()) {
            is SyncOutcome.Synced -> {
                Log.i(TAG, "Sync complete: ${outcome.requestsSent} sent")
                ListenableWorker.Result.success()
            }
            is SyncOutcome.Skipped -> {
                Log.i(TAG, "Sync skipped: ${outcome.reason}")
                ListenableWorker.Result.success()
            }
            is SyncOutcome.RateLimited -> {
                Log.i(TAG, "Rate limit reached; ${outcome.remainingBackfill} backfill days left")
                // Returning success rather than retry leaves the remaining backfill days for the
                // next periodic run instead of the backoff schedule.
                ListenableWorker.Result.success()
            }
            is SyncOutcome.Unauthorized -> {
                Log.w(TAG, "Sync unauthorized: ${outcome.message}")
                ListenableWorker.Result.failure()
            }
            is SyncOutcome.RetryableError -> {
                Log.w(TAG, "Transient sync error, scheduling backoff retry: ${outcome.message}")
                // Retry uses the EXPONENTIAL backoff set in SyncScheduler, starting at 15 minutes
                // and growing on consecutive retries.
                ListenableWorker.Result.retry()
            }
        }
    }

    companion object {
        private const val TAG = "SyncWorker"
    }
}
