package com.tordavex.app.health.data

import androidx.health.connect.client.HealthConnectClient
import com.tordavex.app.AppTest
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreferencesAndChangesTest : AppTest() {

    @Test
    fun preferencesClampTheResetHourAndIgnoreABlankKeyOrBadZone() {
        prefs.saveCredentials(" k1 ", 30, "Europe/Lisbon")
        assertEquals("k1", prefs.getApiKey())
        assertEquals(23, prefs.getResetHour())
        assertEquals(ZoneId.of("Europe/Lisbon"), prefs.getZoneId())
        prefs.saveCredentials("   ", -1, "Not/AZone")
        assertFalse(prefs.hasApiKey())
        assertEquals(0, prefs.getResetHour())
        assertEquals(ZoneId.systemDefault(), prefs.getZoneId())
    }

    @Test
    fun changesGateReportsFullSyncNoChangesAndChangedRecords() = runBlocking {
        val gate = ChangesGate(HealthConnectClient.getOrCreate(app.context), prefs)
        val granted = HealthConnectPermissions.CORE_READ_PERMISSIONS.take(2).toSet()
        assertEquals(ChangesCheck.FullSync, gate.check(granted))
        gate.commit(gate.freshToken(granted), granted)
        assertEquals(ChangesCheck.NoChanges, gate.check(granted))
        assertEquals(ChangesCheck.FullSync, gate.check(HealthConnectPermissions.CORE_READ_PERMISSIONS))
        app.insert(JSONArray("""[{"type":"steps","app":"a","daysAgo":1,"hour":9,"minutes":60,"count":5},{"type":"weight","app":"a","kg":70}]"""))
        val changed = gate.check(granted) as ChangesCheck.Changed
        assertEquals(1, changed.touched.size)
        assertFalse(changed.hadDeletions)
        // Check does not move the stored token.
        assertTrue(gate.check(granted) is ChangesCheck.Changed)
        // A bulk import longer than twenty pages: the steps on the page after them need a full sync.
        gate.commit(gate.freshToken(granted), granted)
        app.insert(JSONArray(List(20_000) { """{"type":"weight","app":"a","kg":70}""" }.joinToString(",", "[", "]")))
        app.insert(JSONArray("""[{"type":"steps","app":"a","daysAgo":1,"hour":9,"minutes":60,"count":5}]"""))
        assertEquals(ChangesCheck.FullSync, gate.check(granted))
        prefs.setChangesToken("expired", gate.signature(granted))
        assertEquals(ChangesCheck.FullSync, gate.check(granted))
    }
}
