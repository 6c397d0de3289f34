/*
 * Maps Health Connect origin package names to a sync source and a readable label, and splits one
 * day's readings into ingest payloads. Both classify and friendlySourceName trim the package names
 * and drop blank ones first. classify returns a vendor-specific source only when exactly one
 * distinct package remains. partitionBySource groups readings by each reading's own syncSource and
 * does not call classify.
 */
package com.tordavex.app.health.domain

object OriginClassifier {
    const val GARMIN_PACKAGE = "com.garmin.android.apps.connectmobile"
    const val OURA_PACKAGE = "com.ouraring.oura"
    const val WHOOP_PACKAGE = "com.whoop.android"
    const val STRAVA_PACKAGE = "com.strava"

    /**
     * Fixed labels win over the optional resolver in friendlySourceName; both Cronometer packages
     * share one label.
     */
    private val KNOWN_LABELS: Map<String, String> = mapOf(
        OURA_PACKAGE to "Oura",
        WHOOP_PACKAGE to "WHOOP",
        STRAVA_PACKAGE to "Strava",
        "com.sec.android.app.shealth" to "Samsung Health",
        "com.samsung.android.shealthmonitor" to "Samsung Health Monitor",
        "com.fitbit.FitbitMobile" to "Fitbit",
        GARMIN_PACKAGE to "Garmin Connect",
        "com.myfitnesspal.android" to "MyFitnessPal",
        "com.cronometer.android.gold" to "Cronometer",
        "com.cronometer.android" to "Cronometer",
        "com.hevy" to "Hevy",
        "com.strongapp.strong" to "Strong",
        "com.google.android.apps.fitness" to "Google Fit",
        "com.google.android.apps.healthdata" to "Health Connect",
    )

    fun classify(originPackages: Set<String>): SyncSource {
        // Trimming before toSet merges near-duplicates, e.g. {" com.strava", "com.strava"} becomes
        // one element and yields HEALTH_CONNECT_STRAVA.
        val clean = originPackages.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        // An empty set or mixed origins fall back to the generic source.
        if (clean.size != 1) return SyncSource.HEALTH_CONNECT
        return when (clean.first()) {
            GARMIN_PACKAGE -> SyncSource.HEALTH_CONNECT_GARMIN
            WHOOP_PACKAGE -> SyncSource.HEALTH_CONNECT_WHOOP
            OURA_PACKAGE -> SyncSource.HEALTH_CONNECT_OURA
            STRAVA_PACKAGE -> SyncSource.HEALTH_CONNECT_STRAVA
            else -> SyncSource.HEALTH_CONNECT
        }
    }

    /**
     * Particiona um daily em N payloads, um por SyncSource.
     * Quando uma única fonte originou todos os dados, retorna 1 payload.
     *
     * Empty daily (todas as readings vazias/zero) → lista vazia (no-op cliente).
     */
    fun partitionBySource(daily: DailyHealthMetrics): List<DailyIngestPayload> {
        val bySource = mutableMapOf<SyncSource, MutableMap<MetricKey, Double>>()
        for (reading in daily.readings.values) {
            // Readings that are zero, negative, NaN or infinite are skipped, so a day holding only
            // such readings gives an empty map and an empty list.
            if (reading.value.isInfinite() || reading.value.isNaN() || reading.value <= 0.0) continue
            // A later reading with the same source and key replaces the earlier value.
            bySource.getOrPut(reading.syncSource) { mutableMapOf() }[reading.key] = reading.value
        }
        // Payload order follows the order in which each source was first seen, because
        // mutableMapOf keeps insertion order.
        return bySource.map { (source, values) ->
            DailyIngestPayload(
                date = daily.date,
                source = source,
                values = values,
            )
        }
    }

    fun friendlySourceName(
        originPackages: Set<String>,
        appLabelResolver: ((String) -> String?)? = null,
    ): String {
        // distinct keeps first-seen order, e.g. ["com.hevy", "x.app"] with a resolver returning
        // null gives "Hevy + x.app"; a blank resolver result also falls back to the raw package.
        val clean = originPackages.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (clean.isEmpty()) return "Health Connect"
        return clean.joinToString(" + ") { pkg ->
            KNOWN_LABELS[pkg]
                ?: appLabelResolver?.invoke(pkg)?.takeIf { it.isNotBlank() }
                ?: pkg
        }
    }
}
