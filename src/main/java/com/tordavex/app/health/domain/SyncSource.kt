/*
 * Lists the sync sources, each pairing a snake_case wireValue string with a readable displayLabel,
 * and every one of them names a provider reached through Health Connect.
 */
package com.tordavex.app.health.domain

enum class SyncSource(
    val wireValue: String,
    val displayLabel: String,
) {
    HEALTH_CONNECT("health_connect", "Health Connect"),
    HEALTH_CONNECT_OURA("health_connect_oura", "Oura (Health Connect)"),
    HEALTH_CONNECT_WHOOP("health_connect_whoop", "WHOOP (Health Connect)"),
    HEALTH_CONNECT_STRAVA("health_connect_strava", "Strava (Health Connect)"),
    HEALTH_CONNECT_GARMIN("health_connect_garmin", "Garmin (Health Connect)"),
}
