/*
 * Persists the health sync settings and bookkeeping in two preference files. The API key goes into
 * an encrypted file whose master key is built on first use. Everything else (reset hour, timezone,
 * sync status, backfill progress, rate-limit timestamps, change token, flags) goes into a plain
 * private file. Most setters write with apply(), so the new value is visible in memory at once
 * while the disk write finishes in the background; clearAll() uses commit() instead. Readers turn
 * blank, missing or unparseable stored values into null, a default or the system zone.
 */
package com.tordavex.app.health.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.tordavex.app.health.domain.RateLimiter
import java.time.LocalDate
import java.time.ZoneId

class HealthPreferences(context: Context) {
    /**
     * Holding the application context rather than the passed one keeps a shorter-lived context
     * from being retained by the lazy preference holders.
     */
    private val appContext = context.applicationContext

    /**
     * Built lazily, so the master key and encrypted file are only set up when the API key is first
     * read, written or cleared. Names are encrypted deterministically with AES256_SIV so lookups
     * by key still work, and values use AES256_GCM.
     */
    private val secretPrefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            appContext,
            SECRET_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private val statePrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The key is trimmed before storage and the hour is clamped to 0..23, so 27 is stored as 23
     * and -1 as 0. A null or blank timezone writes nothing, leaving any previously stored timezone
     * in place.
     */
    fun saveCredentials(apiKey: String, resetHour: Int = 4, timezone: String? = null) {
        secretPrefs.edit()
            .putString(KEY_API_KEY, apiKey.trim())
            .apply()

        statePrefs.edit()
            .putInt(KEY_RESET_HOUR, resetHour.coerceIn(0, 23))
            .apply {
                if (!timezone.isNullOrBlank()) {
                    putString(KEY_TIMEZONE, timezone.trim())
                }
            }
            .apply()
    }

    /**
     * A stored blank key counts as absent, so hasApiKey() is false for it.
     */
    fun getApiKey(): String? = secretPrefs.getString(KEY_API_KEY, null)?.takeIf { it.isNotBlank() }

    fun hasApiKey(): Boolean = getApiKey() != null

    /**
     * Defaults to 4 when unset, matching the saveCredentials default; the clamp keeps any
     * out-of-range stored value inside 0..23.
     */
    fun getResetHour(): Int = statePrefs.getInt(KEY_RESET_HOUR, 4).coerceIn(0, 23)

    /**
     * Falls back to the device zone both when no timezone is stored and when the stored string is
     * not an id that ZoneId.of accepts, such as a misspelled region.
     */
    fun getZoneId(): ZoneId {
        val tz = statePrefs.getString(KEY_TIMEZONE, null)
            ?.takeIf { it.isNotBlank() }
            ?: return ZoneId.systemDefault()

        return runCatching { ZoneId.of(tz) }.getOrElse { ZoneId.systemDefault() }
    }

    /**
     * -1 marks an unset value; a stored zero or negative value is also reported as no sync yet.
     */
    fun getLastSyncEpochMillis(): Long? {
        val value = statePrefs.getLong(KEY_LAST_SYNC_MS, -1L)
        return if (value > 0L) value else null
    }

    /**
     * Time and status are always overwritten together, while a null or blank source label keeps
     * the previous label.
     */
    fun setLastSync(epochMillis: Long, statusMessage: String, sourceLabel: String? = null) {
        statePrefs.edit()
            .putLong(KEY_LAST_SYNC_MS, epochMillis)
            .putString(KEY_LAST_SYNC_STATUS, statusMessage)
            .apply {
                if (!sourceLabel.isNullOrBlank()) {
                    putString(KEY_LAST_SOURCE_LABEL, sourceLabel)
                }
            }
            .apply()
    }

    fun getLastSyncStatus(): String? = statePrefs.getString(KEY_LAST_SYNC_STATUS, null)

    fun getLastSourceLabel(): String? = statePrefs.getString(KEY_LAST_SOURCE_LABEL, null)

    fun isBackfillCompleted(): Boolean = statePrefs.getBoolean(KEY_BACKFILL_COMPLETED, false)

    fun setBackfillCompleted(completed: Boolean) {
        statePrefs.edit().putBoolean(KEY_BACKFILL_COMPLETED, completed).apply()
    }

    fun getSleepAlgorithmVersion(): Int = statePrefs.getInt(KEY_SLEEP_ALGO_VERSION, 1)

    fun setSleepAlgorithmVersion(version: Int) {
        statePrefs.edit().putInt(KEY_SLEEP_ALGO_VERSION, version).apply()
    }

    /**
     * Reads the comma-joined ISO dates written by setPendingBackfillDates. Empty pieces and
     * entries that LocalDate.parse rejects are dropped silently, so an empty stored string yields
     * an empty list.
     */
    fun getPendingBackfillDates(): List<LocalDate> {
        val raw = statePrefs.getString(KEY_BACKFILL_PENDING_DATES, null) ?: return emptyList()
        return raw.split(",")
            .mapNotNull { part -> part.trim().takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() } }
    }

    fun setPendingBackfillDates(dates: List<LocalDate>) {
        // LocalDate.toString gives the ISO form that LocalDate.parse reads back.
        val raw = dates.joinToString(",") { it.toString() }
        statePrefs.edit().putString(KEY_BACKFILL_PENDING_DATES, raw).apply()
    }

    /**
     * A missing value becomes an empty string and non-numeric pieces are skipped, so the first
     * load builds RateLimiter with no timestamps.
     */
    fun loadRateLimiter(): RateLimiter {
        val raw = statePrefs.getString(KEY_RATE_LIMIT_TIMESTAMPS, null).orEmpty()
        val timestamps = raw.split(",").mapNotNull { it.trim().toLongOrNull() }
        return RateLimiter(timestamps)
    }

    fun saveRateLimiter(rateLimiter: RateLimiter, nowMillis: Long) {
        // Stores whatever snapshotTimestamps returns for this moment, as a comma-joined list of
        // millisecond values that loadRateLimiter parses back.
        val raw = rateLimiter.snapshotTimestamps(nowMillis).joinToString(",")
        statePrefs.edit().putString(KEY_RATE_LIMIT_TIMESTAMPS, raw).apply()
    }

    // ===== Changes API =====

    fun getChangesToken(): String? = statePrefs.getString(KEY_CHANGES_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun getChangesTokenSignature(): String? = statePrefs.getString(KEY_CHANGES_SIG, null)

    /**
     * Token and signature are written in one edit so they are saved together; clearChangesToken
     * removes both the same way.
     */
    fun setChangesToken(token: String, signature: String) {
        statePrefs.edit()
            .putString(KEY_CHANGES_TOKEN, token)
            .putString(KEY_CHANGES_SIG, signature)
            .apply()
    }

    fun clearChangesToken() {
        statePrefs.edit()
            .remove(KEY_CHANGES_TOKEN)
            .remove(KEY_CHANGES_SIG)
            .apply()
    }

    // ===== Heart Rate Opt-in =====

    fun isHeartRateEnabled(): Boolean = statePrefs.getBoolean(KEY_HR_ENABLED, false)

    fun setHeartRateEnabled(enabled: Boolean) {
        statePrefs.edit().putBoolean(KEY_HR_ENABLED, enabled).apply()
    }

    // ===== Open sync timestamp =====

    /** Stored in state prefs, not alongside the API key. */
    fun getLastOpenSyncMs(): Long = statePrefs.getLong(KEY_LAST_OPEN_SYNC_MS, 0L)

    fun setLastOpenSyncMs(ms: Long) {
        statePrefs.edit().putLong(KEY_LAST_OPEN_SYNC_MS, ms).apply()
    }

    // ===== Schedule =====

    fun getScheduleVersion(): Int = statePrefs.getInt(KEY_SCHEDULE_VERSION, 0)

    fun setScheduleVersion(version: Int) {
        statePrefs.edit().putInt(KEY_SCHEDULE_VERSION, version).apply()
    }

    /**
     * The null fallback satisfies the nullable return type; with the empty default the getter
     * yields an empty string when unset.
     */
    fun getLastExerciseSummary(): String = statePrefs.getString(KEY_LAST_EXERCISE, "") ?: ""

    fun setLastExerciseSummary(summary: String) {
        // Only the first 300 characters are saved.
        statePrefs.edit().putString(KEY_LAST_EXERCISE, summary.take(300)).apply()
    }

    /**
     * commit() writes synchronously, so both files are emptied on disk before this returns. The
     * secret file goes first, and its lazy setup runs here if it has not run yet.
     */
    fun clearAll() {
        secretPrefs.edit().clear().commit()
        statePrefs.edit().clear().commit()
    }

    companion object {
        private const val SECRET_PREFS_NAME = "tordavex_health_secure_prefs"
        private const val STATE_PREFS_NAME = "tordavex_health_state_prefs"

        private const val KEY_API_KEY = "tordavex_api_key"
        private const val KEY_RESET_HOUR = "reset_hour"
        private const val KEY_TIMEZONE = "timezone"
        private const val KEY_LAST_SYNC_MS = "last_sync_epoch_ms"
        private const val KEY_LAST_SYNC_STATUS = "last_sync_status"
        private const val KEY_LAST_SOURCE_LABEL = "last_source_label"
        private const val KEY_BACKFILL_COMPLETED = "backfill_completed"
        private const val KEY_RATE_LIMIT_TIMESTAMPS = "rate_limit_timestamps"
        private const val KEY_BACKFILL_PENDING_DATES = "backfill_pending_dates"
        private const val KEY_CHANGES_TOKEN = "changes_token"
        private const val KEY_CHANGES_SIG = "changes_token_sig"
        private const val KEY_SLEEP_ALGO_VERSION = "sleep_algorithm_version"
        private const val KEY_HR_ENABLED = "heart_rate_enabled"
        private const val KEY_LAST_OPEN_SYNC_MS = "last_open_sync_ms"
        private const val KEY_SCHEDULE_VERSION = "schedule_version"
        private const val KEY_LAST_EXERCISE = "last_exercise_summary"
    }
}
