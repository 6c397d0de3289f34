package com.tordavex.app.health.data

import com.sun.net.httpserver.HttpServer
import com.tordavex.app.health.domain.DailyIngestPayload
import com.tordavex.app.health.domain.MetricKey
import com.tordavex.app.health.domain.SyncSource
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A local server that answers every request with [status] and [body]. */
fun answeringServer(status: Int, body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
        exchange.requestBody.readAllBytes()
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    start()
}

/** Under Robolectric: on the plain JVM, android-all's Build breaks Kotlin's coroutines. */
@RunWith(RobolectricTestRunner::class)
class IngestApiClientTest {
    private val payload = DailyIngestPayload(LocalDate.of(2026, 5, 10), SyncSource.HEALTH_CONNECT, mapOf(MetricKey.STEPS to 10.0))

    private fun send(status: Int, body: String = ""): IngestResult {
        val server = answeringServer(status, body)
        try {
            return runBlocking { IngestApiClient("http://127.0.0.1:${server.address.port}/").sendDayPayload("k", payload) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun successNeedsSuccessTrueInA2xxReply() {
        assertEquals(IngestResult.Success("Stored"), send(200, """{"success": true, "message": "Stored"}"""))
        assertEquals(IngestResult.ClientFailure(201, "hm"), send(201, """{"message": "hm"}"""))
        assertEquals(IngestResult.ClientFailure(200, "Unexpected response"), send(200, "<html>ok</html>"))
    }

    @Test
    fun statusCodesMapToUnauthorizedTransientAndClientFailures() {
        assertEquals(IngestResult.Unauthorized("bad key"), send(401, """{"error": "bad key", "message": "other"}"""))
        assertEquals(IngestResult.Unauthorized("Key not recognized"), send(403))
        assertEquals(IngestResult.TransientFailure(429, "Server error (429)"), send(429))
        assertEquals(IngestResult.TransientFailure(503, "down"), send(503, """{"message": "down"}"""))
        assertEquals(IngestResult.ClientFailure(400, "Missing date"), send(400, """{"error": "Missing date"}"""))
        assertEquals(IngestResult.ClientFailure(404, "Request failed (404)"), send(404, "not found"))
    }

    @Test
    fun noServerIsATransientFailure() {
        val port = answeringServer(200, "").let { val p = it.address.port; it.stop(0); p }
        val result = runBlocking { IngestApiClient("http://127.0.0.1:$port/").sendDayPayload("k", payload) }
        assertTrue(result is IngestResult.TransientFailure && result.statusCode == -1)
    }
}
