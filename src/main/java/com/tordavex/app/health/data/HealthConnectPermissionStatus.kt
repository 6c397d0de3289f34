/*
 * Holds one snapshot of Health Connect SDK status and granted read permissions; the two getters
 * derive their flags from the stored fields only.
 */
package com.tordavex.app.health.data

import androidx.health.connect.client.HealthConnectClient

data class HealthConnectPermissionStatus(
    val sdkStatus: Int,
    val grantedPermissions: Set<String>,
    val coreGrantedCount: Int,
    val coreTotalCount: Int,
    val allCoreGranted: Boolean,
    val backgroundReadFeatureAvailable: Boolean,
    val backgroundReadGranted: Boolean,
    val historyFeatureAvailable: Boolean,
    val historyGranted: Boolean,
    val heartRateGranted: Boolean = false
) {
    val isSdkAvailable: Boolean
        get() = sdkStatus == HealthConnectClient.SDK_AVAILABLE

    /**
     * Counts core grants only, so a heart rate grant alone still gives false.
     */
    val hasAnyReadPermission: Boolean
        get() = coreGrantedCount > 0
}
