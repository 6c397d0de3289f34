/*
 * Connects a web layer to Health Connect as a Capacitor plugin: it reports SDK and permission
 * state, asks for permissions, stores credentials, and runs or schedules syncs. A permission
 * request parks its PluginCall in pendingPermissionCall. The launcher callback registered in
 * load() takes it, re-reads permission status and resolves it. Syncs run on an IO coroutine scope
 * through SyncCoordinator, and each outcome is merged into the object from buildStatusObject and
 * sent as a "syncFinished" event. load() must run before any other member, because prefs is
 * lateinit and the launcher is created there.
 */
package com.tordavex.app.health

import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.tordavex.app.health.data.HealthConnectPermissionStatus
import com.tordavex.app.health.data.HealthConnectPermissions
import com.tordavex.app.health.data.HealthPreferences
import com.tordavex.app.health.sync.SyncCoordinator
import com.tordavex.app.health.sync.SyncOutcome
import com.tordavex.app.health.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "TordaVexHealth")
class TordaVexHealthPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope. The scope
     * is cancelled in handleOnDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Volatile because handleOnResume sets it on the calling thread and the coroutine's finally
     * block clears it on an IO thread.
     */
    @Volatile private var openSyncRunning = false

    /**
     * Set in load(); reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: HealthPreferences

    /**
     * Stays null until load() registers the contract, so the request paths reject when it is
     * missing.
     */
    private var permissionLauncher: ActivityResultLauncher<Set<String>>? = null
    /**
     * Holds one waiting call at a time; a new request replaces whatever is stored.
     */
    private var pendingPermissionCall: PluginCall? = null
    private var pendingIsHeartRate: Boolean = false

    override fun load() {
        prefs = HealthPreferences(context)
        val contract = PermissionController.createRequestPermissionResultContract()
        // The result the launcher passes in is ignored; the granted state is read again from
        // Health Connect instead.
        permissionLauncher = activity.registerForActivityResult(contract) { _ ->
            val call = pendingPermissionCall
            val isHr = pendingIsHeartRate
            // The pending state is cleared before the coroutine starts, so a second callback finds
            // no call and returns.
            pendingPermissionCall = null
            pendingIsHeartRate = false
            if (call == null) return@registerForActivityResult
            scope.launch {
                val perm = HealthConnectPermissions.inspectStatus(context)
                // A heart-rate request only stores the grant and reports it as "granted"; it never
                // schedules syncing.
                if (isHr) {
                    prefs.setHeartRateEnabled(perm.heartRateGranted)
                    val res = buildStatusObject(perm)
                    res.put("granted", perm.heartRateGranted)
                    call.resolve(res)
                    return@launch
                }
                // Periodic sync starts only when some read permission is granted and an API key is
                // stored.
                if (perm.hasAnyReadPermission && prefs.hasApiKey()) {
                    SyncScheduler.schedulePeriodic(context)
                }
                val res = buildStatusObject(perm)
                res.put("granted", perm.hasAnyReadPermission)
                call.resolve(res)
            }
        }
        // Replace the periodic schedule left by an older schedule version.
        if (prefs.hasApiKey() && prefs.getScheduleVersion() < SyncScheduler.SCHEDULE_VERSION) {
            // Saving the version right after rescheduling means the replacement runs once per
            // version change, not on every load.
            SyncScheduler.schedulePeriodic(context, true)
            prefs.setScheduleVersion(SyncScheduler.SCHEDULE_VERSION)
        }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Skips when no key is stored or an open-triggered sync is still running.
        if (!prefs.hasApiKey() || openSyncRunning) return
        val now = System.currentTimeMillis()
        // Example: last open sync at 1_000_000 ms and resume at 1_100_000 gives 100_000 < 120_000,
        // so it skips; resume at 1_130_000 runs. The time is saved before syncing, so a failed
        // sync still starts the throttle window.
        if (now - prefs.getLastOpenSyncMs() < OPEN_SYNC_THROTTLE_MS) return
        prefs.setLastOpenSyncMs(now)
        openSyncRunning = true
        scope.launch {
            try {
                notifyListeners("syncStarted", JSObject())
                // Called without the true argument that syncNow and resendHistory pass.
                val outcome = SyncCoordinator(context, prefs).runSync()
                val perm = HealthConnectPermissions.inspectStatus(context)
                val res = buildStatusObject(perm)
                putOutcome(res, outcome)
                notifyListeners("syncFinished", res)
            } finally {
                openSyncRunning = false
            }
        }
    }

    override fun handleOnDestroy() {
        scope.cancel()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // The raw sdkStatus is returned alongside the boolean so callers can tell the unavailable
        // states apart.
        val sdkStatus = HealthConnectClient.getSdkStatus(context)
        val res = JSObject()
        res.put("available", sdkStatus == HealthConnectClient.SDK_AVAILABLE)
        res.put("sdkStatus", sdkStatus)
        call.resolve(res)
    }

    @PluginMethod
    fun requestAccess(call: PluginCall) {
        val sdkStatus = HealthConnectClient.getSdkStatus(context)
        // An unavailable SDK resolves with granted false instead of rejecting.
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            val res = JSObject()
            res.put("granted", false)
            res.put("available", false)
            res.put("sdkStatus", sdkStatus)
            call.resolve(res)
            return
        }
        val client = HealthConnectClient.getOrCreate(context)
        val permissions = HealthConnectPermissions.buildRequestedPermissions(client)
        val launcher = permissionLauncher
        if (launcher == null) {
            call.reject("Permission launcher unavailable")
            return
        }
        pendingPermissionCall = call
        // The launch is posted to the UI thread.
        activity.runOnUiThread {
            launcher.launch(permissions)
        }
    }

    @PluginMethod
    fun status(call: PluginCall) {
        // inspectStatus is called inside the IO scope, not on the calling thread.
        scope.launch {
            val perm = HealthConnectPermissions.inspectStatus(context)
            call.resolve(buildStatusObject(perm))
        }
    }

    @PluginMethod
    fun syncNow(call: PluginCall) {
        scope.launch {
            val outcome = SyncCoordinator(context, prefs).runSync(true)
            val perm = HealthConnectPermissions.inspectStatus(context)
            val res = buildStatusObject(perm)
            putOutcome(res, outcome)
            notifyListeners("syncFinished", res)
            call.resolve(res)
        }
    }

    @PluginMethod
    fun resendHistory(call: PluginCall) {
        // Reset backfill state so the forced sync sends the history again.
        prefs.setBackfillCompleted(false)
        prefs.setPendingBackfillDates(emptyList())
        scope.launch {
            val outcome = SyncCoordinator(context, prefs).runSync(true)
            val perm = HealthConnectPermissions.inspectStatus(context)
            val res = buildStatusObject(perm)
            putOutcome(res, outcome)
            notifyListeners("syncFinished", res)
            call.resolve(res)
        }
    }

    @PluginMethod
    fun setHeartRateEnabled(call: PluginCall) {
        // A missing "enabled" value counts as false.
        val enabled = call.getBoolean("enabled") ?: false
        scope.launch {
            val perm = HealthConnectPermissions.inspectStatus(context)
            // Turning off always succeeds. Turning on skips the dialog only if the grant already
            // exists. The stored value is enabled && granted, so enabled=true with no grant falls
            // through to the request below.
            if (!enabled || perm.heartRateGranted) {
                prefs.setHeartRateEnabled(enabled && perm.heartRateGranted)
                val res = buildStatusObject(perm)
                res.put("granted", perm.heartRateGranted)
                call.resolve(res)
                return@launch
            }
            // Without the SDK no dialog can open, so it reports granted false.
            if (!perm.isSdkAvailable) {
                val res = buildStatusObject(perm)
                res.put("granted", false)
                call.resolve(res)
                return@launch
            }
            val launcher = permissionLauncher
            if (launcher == null) {
                call.reject("Permission launcher unavailable")
                return@launch
            }
            pendingPermissionCall = call
            // Routes the launcher callback to its heart-rate branch.
            pendingIsHeartRate = true
            activity.runOnUiThread {
                launcher.launch(setOf(HealthConnectPermissions.HEART_RATE_PERMISSION))
            }
        }
    }

    /**
     * Maps each SyncOutcome variant to synced, requestsSent and statusMessage; only Synced adds
     * backfillRemaining.
     */
    private fun putOutcome(res: JSObject, outcome: SyncOutcome) {
        when (outcome) {
            is SyncOutcome.Synced -> {
                res.put("synced", true)
                res.put("requestsSent", outcome.requestsSent)
                res.put("backfillRemaining", outcome.backfillRemaining)
                // Uses "Synced" when no status text is stored.
                res.put("statusMessage", prefs.getLastSyncStatus() ?: "Synced")
            }
            is SyncOutcome.Skipped -> {
                res.put("synced", false)
                res.put("requestsSent", 0)
                res.put("statusMessage", outcome.reason)
            }
            is SyncOutcome.RateLimited -> {
                res.put("synced", false)
                res.put("requestsSent", 0)
                res.put("statusMessage", "Rate limit reached; will continue automatically")
            }
            is SyncOutcome.Unauthorized -> {
                res.put("synced", false)
                res.put("requestsSent", 0)
                res.put("statusMessage", outcome.message)
            }
            is SyncOutcome.RetryableError -> {
                res.put("synced", false)
                res.put("requestsSent", 0)
                res.put("statusMessage", outcome.message)
            }
        }
    }

    @PluginMethod
    fun setCredentials(call: PluginCall) {
        // Trims the key, so a key of only whitespace is rejected as empty.
        val apiKey = call.getString("key")?.trim().orEmpty()
        if (apiKey.isEmpty()) {
            call.reject("key is required")
            return
        }
        // resetHour defaults to 4; a missing timezone is passed on as null.
        val resetHour = call.getInt("resetHour") ?: 4
        val timezone = call.getString("timezone")
        prefs.saveCredentials(apiKey, resetHour, timezone)
        scope.launch {
            val perm = HealthConnectPermissions.inspectStatus(context)
            // Recording the schedule version here keeps load() from replacing this schedule again.
            if (perm.isSdkAvailable && perm.hasAnyReadPermission) {
                SyncScheduler.schedulePeriodic(context)
                prefs.setScheduleVersion(SyncScheduler.SCHEDULE_VERSION)
            }
            val res = JSObject()
            res.put("ok", true)
            call.resolve(res)
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // Scheduled work is cancelled before the preferences are wiped.
        SyncScheduler.cancelAll(context)
        prefs.clearAll()
        val res = JSObject()
        res.put("ok", true)
        call.resolve(res)
    }

    /**
     * "connected" needs the SDK, at least one read permission and a stored key. Missing stored
     * values become 0L, "" or "Health Connect".
     */
    private fun buildStatusObject(perm: HealthConnectPermissionStatus): JSObject {
        val lastSyncMs = prefs.getLastSyncEpochMillis()
        val res = JSObject()
        res.put("available", perm.isSdkAvailable)
        res.put("sdkStatus", perm.sdkStatus)
        res.put("connected", perm.isSdkAvailable && perm.hasAnyReadPermission && prefs.hasApiKey())
        res.put("hasCredentials", prefs.hasApiKey())
        res.put("coreGrantedCount", perm.coreGrantedCount)
        res.put("coreTotalCount", perm.coreTotalCount)
        res.put("backgroundReadGranted", perm.backgroundReadGranted)
        res.put("historyGranted", perm.historyGranted)
        res.put("lastSyncAt", lastSyncMs ?: 0L)
        res.put("lastSyncStatus", prefs.getLastSyncStatus() ?: "")
        res.put("sourceLabel", prefs.getLastSourceLabel() ?: "Health Connect")
        res.put("heartRateEnabled", prefs.isHeartRateEnabled())
        res.put("heartRateGranted", perm.heartRateGranted)
        res.put("backgroundReadAvailable", perm.backgroundReadFeatureAvailable)
        // A fixed 15 is reported rather than a value read from the scheduler.
        res.put("syncIntervalMinutes", 15)
        res.put("lastExercise", prefs.getLastExerciseSummary())
        res.put("backfillCompleted", prefs.isBackfillCompleted())
        // Reports how many dates are pending, not the dates.
        res.put("backfillPending", prefs.getPendingBackfillDates().size)
        return res
    }

    companion object {
        private const val OPEN_SYNC_THROTTLE_MS = 120_000L // never more than once per 2 min
    }
}
