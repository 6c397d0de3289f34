/*
 * Defines which Health Connect read permissions the app asks for and reports which of them are
 * granted. buildRequestedPermissions starts from the ten core record types and adds the background
 * and history permissions only when the client reports those features available. inspectStatus
 * checks SDK availability first, then reads granted permissions and feature flags into a
 * HealthConnectPermissionStatus. Heart rate is reported in that status but
 * buildRequestedPermissions does not add it.
 */
package com.tordavex.app.health.data

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord

object HealthConnectPermissions {
    /**
     * The size of this set, ten, is the coreTotalCount denominator, so adding or removing an entry
     * changes what allCoreGranted requires.
     */
    val CORE_READ_PERMISSIONS: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(BloodGlucoseRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(BodyFatRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(NutritionRecord::class),
        HealthPermission.getReadPermission(HydrationRecord::class)
    )

    /**
     * Kept outside the core set, so it affects neither coreGrantedCount nor allCoreGranted.
     */
    val HEART_RATE_PERMISSION: String = HealthPermission.getReadPermission(HeartRateRecord::class)

    fun isBackgroundReadAvailable(client: HealthConnectClient): Boolean {
        // Any exception thrown by the feature query becomes false, so a failed check is treated
        // the same as an unavailable feature.
        return runCatching {
            client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)
    }

    fun isHistoryReadAvailable(client: HealthConnectClient): Boolean {
        return runCatching {
            client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) ==
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)
    }

    fun buildRequestedPermissions(client: HealthConnectClient): Set<String> {
        // Copies into a mutable set so the shared core set is never changed by the additions
        // below.
        val requested = CORE_READ_PERMISSIONS.toMutableSet()
        // Each optional permission is added only when its feature is available, and each check
        // queries the client again.
        if (isBackgroundReadAvailable(client)) {
            requested += HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND
        }
        if (isHistoryReadAvailable(client)) {
            requested += HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY
        }
        return requested
    }

    suspend fun inspectStatus(context: Context): HealthConnectPermissionStatus {
        val sdkStatus = HealthConnectClient.getSdkStatus(context)
        // Without an available SDK no client is created; the status reports zero grants but still
        // the full core total, for example 0 of 10.
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            return HealthConnectPermissionStatus(
                sdkStatus = sdkStatus,
                grantedPermissions = emptySet(),
                coreGrantedCount = 0,
                coreTotalCount = CORE_READ_PERMISSIONS.size,
                allCoreGranted = false,
                backgroundReadFeatureAvailable = false,
                backgroundReadGranted = false,
                historyFeatureAvailable = false,
                historyGranted = false
            )
        }
        val client = HealthConnectClient.getOrCreate(context)
        // A failed grant lookup is treated as no grants, giving coreGrantedCount 0 and every
        // granted flag false instead of throwing.
        val granted = runCatching { client.permissionController.getGrantedPermissions() }.getOrDefault(emptySet())
        // Counts only core entries found in granted, so seven core grants plus background and
        // heart rate give 7, not 9.
        val coreGranted = CORE_READ_PERMISSIONS.count(granted::contains)
        // Feature availability and grant are stored separately, so backgroundReadGranted can be
        // true while backgroundReadFeatureAvailable is false if this query failed.
        val backgroundFeature = isBackgroundReadAvailable(client)
        val historyFeature = isHistoryReadAvailable(client)
        return HealthConnectPermissionStatus(
            sdkStatus = sdkStatus,
            grantedPermissions = granted,
            coreGrantedCount = coreGranted,
            coreTotalCount = CORE_READ_PERMISSIONS.size,
            allCoreGranted = coreGranted == CORE_READ_PERMISSIONS.size,
            backgroundReadFeatureAvailable = backgroundFeature,
            backgroundReadGranted = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND in granted,
            historyFeatureAvailable = historyFeature,
            historyGranted = HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY in granted,
            heartRateGranted = HEART_RATE_PERMISSION in granted
        )
    }
}
