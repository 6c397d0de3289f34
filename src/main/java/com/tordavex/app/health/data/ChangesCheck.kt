package com.tordavex.app.health.data

import java.time.Instant

/** Outcome of comparing the Changes-API token against now. */
sealed interface ChangesCheck {
    /** Token missing / expired / no tracked types — a full read is required. */
    data object FullSync : ChangesCheck

    /** Nothing changed for any tracked type since the last commit. */
    data object NoChanges : ChangesCheck

    /**
     * Something changed. [touched] holds the times of the records upserted
     * since the stored token; [hadDeletions] flags that some record was removed.
     */
    data class Changed(val touched: List<Instant>, val hadDeletions: Boolean) : ChangesCheck
}
