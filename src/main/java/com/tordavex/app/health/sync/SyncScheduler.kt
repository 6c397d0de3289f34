package com.tordavex.app.health.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Entry point for scheduling and canceling the health sync worker.
 */
object SyncScheduler {

    const val PERIODIC_WORK_NAME = "tordavex_health_periodic_sync"
    const val SCHEDULE_VERSION = 2
    /**
     * Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
     */
    private const val SYNC_INTERVAL_MINUTES = 15L
    /**
     * Exponential policy doubles the delay after each retry result: 15, then 30, then 60 minutes.
     */
    private const val INITIAL_BACKOFF_MINUTES = 15L

    /**
     * Schedule the recurring background sync. Uses a
     * [PeriodicWorkRequest] constrained to connected networks and
     * configured with a 15-minute exponential backoff baseline so transient
     * failures are retried progressively.
     */
    fun schedulePeriodic(
        context: Context,
        replaceExisting: Boolean = false,
    ) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequest.Builder(
            SyncWorker::class.java,
            SYNC_INTERVAL_MINUTES,
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                INITIAL_BACKOFF_MINUTES,
                TimeUnit.MINUTES,
            )
            .addTag(PERIODIC_WORK_NAME)
            .build()

        // UPDATE applies changed interval, constraints or backoff to the existing chain; KEEP
        // leaves any already-enqueued schedule exactly as it was.
        val policy = if (replaceExisting) {
            ExistingPeriodicWorkPolicy.UPDATE
        } else {
            ExistingPeriodicWorkPolicy.KEEP
        }

        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, policy, request)
    }

    /** Cancel the periodic sync chain entirely. */
    fun cancelAll(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        workManager.cancelUniqueWork(PERIODIC_WORK_NAME)
        // Also cancels work carrying this tag that was enqueued outside the unique name.
        workManager.cancelAllWorkByTag(PERIODIC_WORK_NAME)
    }
}
