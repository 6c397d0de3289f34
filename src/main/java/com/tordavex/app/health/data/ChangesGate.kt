package com.tordavex.app.health.data

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import java.time.Instant
import kotlin.reflect.KClass

/**
 * Health Connect Changes-API gate. [check] drains the changes since the last
 * committed token (without committing it): a full sync when there is no/expired
 * token, nothing when no tracked type changed, otherwise the touched timestamps.
 * A new token is obtained via [freshToken] and stored via [commit].
 */
class ChangesGate(
    private val client: HealthConnectClient,
    private val prefs: HealthPreferences,
) {
    companion object {
        private const val TAG = "ChangesGate"
        /**
         * Caps one check at 20 getChanges calls. Changes still pending after that page make the
         * check a full sync.
         */
        private const val MAX_PAGES = 20

        /** Tracked record types, keyed by their read permission. */
        private val TYPES: List<Pair<String, KClass<out Record>>> = listOf(
            HealthPermission.getReadPermission(StepsRecord::class) to StepsRecord::class,
            HealthPermission.getReadPermission(SleepSessionRecord::class) to SleepSessionRecord::class,
            HealthPermission.getReadPermission(RestingHeartRateRecord::class) to RestingHeartRateRecord::class,
            HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class) to
                HeartRateVariabilityRmssdRecord::class,
            HealthPermission.getReadPermission(BloodGlucoseRecord::class) to BloodGlucoseRecord::class,
            HealthPermission.getReadPermission(WeightRecord::class) to WeightRecord::class,
            HealthPermission.getReadPermission(BodyFatRecord::class) to BodyFatRecord::class,
            HealthPermission.getReadPermission(ExerciseSessionRecord::class) to ExerciseSessionRecord::class,
            HealthPermission.getReadPermission(NutritionRecord::class) to NutritionRecord::class,
            HealthPermission.getReadPermission(HydrationRecord::class) to HydrationRecord::class,
            HealthPermission.getReadPermission(HeartRateRecord::class) to HeartRateRecord::class,
        )
    }

    /** Sorted record-type names — stored with the token so a permission-set
     *  change forces a full sync (the token covers a fixed set of types). */
    fun signature(granted: Set<String>): String =
        trackedTypes(granted).map { it.simpleName.orEmpty() }.sorted().joinToString(",")

    /** Drain changes since the stored token WITHOUT committing it. */
    suspend fun check(granted: Set<String>): ChangesCheck {
        // Example: granted steps and weight read permissions give "StepsRecord,WeightRecord".
        val signature = signature(granted)
        val startToken = prefs.getChangesToken()
        // A token covers only the types it was issued for. A different or empty type set means the
        // stored token cannot describe the current data.
        if (startToken == null || prefs.getChangesTokenSignature() != signature || signature.isEmpty()) {
            return ChangesCheck.FullSync
        }
        return try {
            val touched = mutableListOf<Instant>()
            var hadDeletions = false
            var token: String = startToken
            var pages = 0
            do {
                val response = client.getChanges(token)
                // An expired token can no longer list changes, so only a full read gives a correct
                // result.
                if (response.changesTokenExpired) return ChangesCheck.FullSync
                for (change in response.changes) {
                    when (change) {
                        is UpsertionChange -> recordTime(change.record)?.let(touched::add)
                        is DeletionChange -> hadDeletions = true
                    }
                }
                // The advanced token stays local and is never stored. Calling check again drains
                // from the same stored token, and only commit moves it forward.
                token = response.nextChangesToken
                pages++
                // Unread pages may hold changed records, so only a full read gives a correct result.
                if (response.hasMore && pages >= MAX_PAGES) return ChangesCheck.FullSync
            } while (response.hasMore && pages < MAX_PAGES)

            // Changed can carry an empty touched list when only deletions occurred, because
            // deletions have no record time. Upserts of untracked types add nothing.
            if (touched.isEmpty() && !hadDeletions) ChangesCheck.NoChanges
            else ChangesCheck.Changed(touched, hadDeletions)
        } catch (t: Exception) {
            // Any failure falls back to the full read.
            Log.w(TAG, "Changes check failed, falling back to full sync: ${t.message}")
            ChangesCheck.FullSync
        }
    }

    /** A fresh changes token for the granted types, or null when none is
     *  tracked or the request fails. */
    suspend fun freshToken(granted: Set<String>): String? {
        val types = trackedTypes(granted)
        if (types.isEmpty()) return null
        // The token is bound to exactly these types, matching the signature that commit stores
        // alongside it.
        return runCatching { client.getChangesToken(ChangesTokenRequest(types)) }
            .onFailure { Log.w(TAG, "getChangesToken failed: ${it.message}") }
            .getOrNull()
    }

    fun commit(token: String?, granted: Set<String>) {
        // A null token, whether from a failed or empty freshToken, leaves the previous token and
        // signature in place.
        token ?: return
        prefs.setChangesToken(token, signature(granted))
    }

    /** The time of a changed record: end time for interval records, the instant otherwise. */
    private fun recordTime(record: Record): Instant? = when (record) {
        is StepsRecord -> record.endTime
        is SleepSessionRecord -> record.endTime
        is ExerciseSessionRecord -> record.endTime
        is NutritionRecord -> record.endTime
        is HydrationRecord -> record.endTime
        is HeartRateRecord -> record.endTime
        is RestingHeartRateRecord -> record.time
        is HeartRateVariabilityRmssdRecord -> record.time
        is BloodGlucoseRecord -> record.time
        is WeightRecord -> record.time
        is BodyFatRecord -> record.time
        else -> null
    }

    /**
     * Only types whose read permission is granted are tracked. Order is irrelevant because the
     * signature sorts the names.
     */
    private fun trackedTypes(granted: Set<String>): Set<KClass<out Record>> =
        TYPES.filter { it.first in granted }.map { it.second }.toSet()
}
