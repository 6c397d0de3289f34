// Stand-in for the device's Health Connect service (see README). Robolectric gives
// "healthconnect" no binder, so Health Connect is unavailable; install() publishes one, so the
// platform builds a real HealthConnectManager for every context, and this shadow serves the calls
// the real connect-client makes from an in-memory store: insert, delete by id, paged reads,
// aggregates and change logs.
package com.tordavex.stubs

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.RecordIdFilter
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.HydrationRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.NutritionRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Volume
import android.health.connect.internal.datatypes.RecordInternal
import android.os.Binder
import android.os.OutcomeReceiver
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class ShadowHealthConnectManager {

    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        val stored = synchronized(LOCK) {
            records.map { record ->
                val internal = record.toRecordInternal()
                // Health Connect records the inserting app's package as a record's data origin;
                // this stub keeps whatever origin the record carries and checks no permissions.
                internal.setUuid(UUID.randomUUID()).setLastModifiedTime(System.currentTimeMillis())
                STORE[internal.uuid.toString()] = internal
                CHANGES += Change(internal.recordType, internal, null)
                internal.toExternalRecord()
            }
        }
        executor.execute { callback.onResult(InsertRecordsResponse(stored)) }
    }

    @Implementation
    fun deleteRecords(
        ids: List<RecordIdFilter>,
        executor: Executor,
        callback: OutcomeReceiver<Void, HealthConnectException>,
    ) {
        synchronized(LOCK) {
            // Only ids given as record ids match here; a filter built from a client record id
            // removes nothing, while Health Connect deletes by either.
            ids.mapNotNull { STORE.remove(it.id) }.forEach { CHANGES += Change(it.recordType, null, it.uuid.toString()) }
        }
        executor.execute { callback.onResult(null) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Only filter-based requests are served; a request by ids, which Health Connect accepts,
        // fails this cast. Data origin filters and the ascending flag are ignored, and page tokens
        // are plain list indexes.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val matching = inRange(request.recordType, filters.timeRangeFilter).sortedBy(::timeOf)
        val from = filters.pageToken.coerceAtLeast(0L).toInt().coerceAtMost(matching.size)
        val to = minOf(from + filters.pageSize, matching.size)
        val next = if (to < matching.size) to.toLong() else -1L
        executor.execute { callback.onResult(ReadRecordsResponse(matching.subList(from, to), next)) }
    }

    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val range = request.timeRangeFilter
        val results = HashMap<Int, AggregateResult<*>>()
        for (type in request.aggregationTypes) {
            val (value, records) = aggregateOf(type, range) ?: continue
            results[type.aggregationTypeIdentifier] =
                AggregateResult(value).setDataOrigins(records.map { it.metadata.dataOrigin.packageName }.distinct())
        }
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    @Implementation
    fun getChangeLogToken(
        request: ChangeLogTokenRequest,
        executor: Executor,
        callback: OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException>,
    ) {
        val token = synchronized(LOCK) { "${CHANGES.size}:${request.recordTypesList.joinToString(",")}" }
        executor.execute { callback.onResult(ChangeLogTokenResponse(token)) }
    }

    /** A token this service did not issue, or one from before the last install(), has expired. */
    @Implementation
    fun getChangeLogs(
        request: ChangeLogsRequest,
        executor: Executor,
        callback: OutcomeReceiver<ChangeLogsResponse, HealthConnectException>,
    ) {
        val position = request.token.substringBefore(':').toIntOrNull()
        val types = request.token.substringAfter(':', "").split(',').mapNotNull { it.toIntOrNull() }.toSet()
        val page = synchronized(LOCK) {
            if (position == null || position > CHANGES.size) null else CHANGES.subList(position, CHANGES.size).toList()
        }
        if (page == null) {
            val error = HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "Invalid changes token")
            executor.execute { callback.onError(error) }
            return
        }
        val taken = page.take(request.pageSize)
        val tracked = taken.filter { it.recordType in types }
        val response = ChangeLogsResponse(
            RecordsParcel(tracked.mapNotNull { it.upserted }),
            tracked.mapNotNull { change -> change.deletedId?.let { ChangeLogsResponse.DeletedLog(it, System.currentTimeMillis()) } },
            "${position!! + taken.size}:${types.joinToString(",")}",
            taken.size < page.size,
        )
        executor.execute { callback.onResult(response) }
    }

    private class Change(val recordType: Int, val upserted: RecordInternal<*>?, val deletedId: String?)

    companion object {
        private val LOCK = Any()
        private val STORE = LinkedHashMap<String, RecordInternal<*>>()
        private val CHANGES = mutableListOf<Change>()

        /** Publishes the service with an empty store; call it where the app or a test starts. */
        fun install() {
            synchronized(LOCK) {
                STORE.clear()
                CHANGES.clear()
            }
            val service = Proxy.newProxyInstance(
                IHealthConnectService::class.java.classLoader,
                arrayOf(IHealthConnectService::class.java),
            ) { _, method, _ -> if (method.name == "asBinder") Binder() else null } as IHealthConnectService
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
        }

        private fun timeOf(record: Record): Instant = when (record) {
            is IntervalRecord -> record.startTime
            is InstantRecord -> record.time
            else -> Instant.EPOCH
        }

        /** Records of [type] whose time (an interval's start) lies in [range]. */
        private fun <T : Record> inRange(type: Class<T>, range: TimeRangeFilter?): List<T> {
            // A local-time range filter is not a TimeInstantRangeFilter, so here it filters
            // nothing, unlike Health Connect.
            val filter = range as? TimeInstantRangeFilter
            val records = synchronized(LOCK) { STORE.values.map { it.toExternalRecord() } }
            return records.filterIsInstance(type).filter { record ->
                val time = timeOf(record)
                (filter?.startTime?.let { !time.isBefore(it) } ?: true) && (filter?.endTime?.let { time.isBefore(it) } ?: true)
            }
        }

        /** The value of one aggregation over [range] and the records it came from; null when none did. */
        private fun aggregateOf(type: AggregationType<*>, range: TimeRangeFilter?): Pair<Any, List<Record>>? {
            fun <R : Record> total(cls: Class<R>, part: (R) -> Double?): Pair<Double, List<Record>>? {
                // Adds up every record whose time or start lies in the range. Health Connect also
                // splits intervals crossing the range edges and drops steps overlapped by a
                // higher-priority app.
                val used = inRange(cls, range).filter { part(it) != null }
                return if (used.isEmpty()) null else used.sumOf { part(it)!! } to used
            }
            fun <V : Any> Pair<Double, List<Record>>?.map(convert: (Double) -> V): Pair<Any, List<Record>>? =
                this?.let { convert(it.first) to it.second }
            return when (type) {
                StepsRecord.STEPS_COUNT_TOTAL -> total(StepsRecord::class.java) { it.count.toDouble() }.map { it.toLong() }
                ExerciseSessionRecord.EXERCISE_DURATION_TOTAL -> total(ExerciseSessionRecord::class.java) {
                    Duration.between(it.startTime, it.endTime).toMillis().toDouble()
                }.map { it.toLong() }
                NutritionRecord.ENERGY_TOTAL -> total(NutritionRecord::class.java) { it.energy?.inCalories }.map(Energy::fromCalories)
                NutritionRecord.PROTEIN_TOTAL -> total(NutritionRecord::class.java) { it.protein?.inGrams }.map(Mass::fromGrams)
                NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL ->
                    total(NutritionRecord::class.java) { it.totalCarbohydrate?.inGrams }.map(Mass::fromGrams)
                NutritionRecord.TOTAL_FAT_TOTAL -> total(NutritionRecord::class.java) { it.totalFat?.inGrams }.map(Mass::fromGrams)
                HydrationRecord.VOLUME_TOTAL -> total(HydrationRecord::class.java) { it.volume.inLiters }.map(Volume::fromLiters)
                HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_MAX -> {
                    val records = inRange(HeartRateRecord::class.java, range).filter { it.samples.isNotEmpty() }
                    val bpm = records.flatMap { it.samples }.map { it.beatsPerMinute }
                    if (bpm.isEmpty()) return null
                    val value = when (type) {
                        HeartRateRecord.BPM_MIN -> bpm.min()
                        HeartRateRecord.BPM_MAX -> bpm.max()
                        else -> Math.round(bpm.average())
                    }
                    value to records
                }
                else -> null
            }
        }
    }
}
