package com.tordavex.app.health.sync

/**
 * Semantic outcome of a sync cycle. Returned by [SyncCoordinator] and
 * mapped directly to WorkManager result semantics by the worker.
 */
sealed interface SyncOutcome {
    data class Synced(
        val requestsSent: Int,
        val backfillRemaining: Int,
        val sourceLabel: String?,
    ) : SyncOutcome

    data class Skipped(val reason: String) : SyncOutcome
    /**
     * The worker returns success for this outcome, so leftover backfill waits for the next
     * periodic run instead of a backoff retry.
     */
    data class RateLimited(
        val remainingBackfill: Int,
        val nextWindowDelayMs: Long,
    ) : SyncOutcome

    /**
     * The worker maps this to failure, so it gets no backoff retry.
     */
    data class Unauthorized(val message: String) : SyncOutcome
    data class RetryableError(val message: String) : SyncOutcome
}
