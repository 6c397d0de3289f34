/*
 * Sends one day of health data to the ingest endpoint as a JSON POST and maps the HTTP outcome to
 * an IngestResult. sendDayPayload serializes the payload with the caller's zone and reset hour,
 * then hands the string to postJson on the IO dispatcher. postJson returns a result instead of
 * throwing for network or parse problems. It separates transient failures (rate limit, server
 * errors, exceptions) from authorization and other client failures.
 */
package com.tordavex.app.health.data

import com.tordavex.app.BuildConfig
import com.tordavex.app.health.domain.DailyIngestPayload
import com.tordavex.app.health.domain.PayloadSerializer
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class IngestApiClient(
    // The system property points runs and tests at a local server.
    private val endpointUrl: String = System.getProperty("tordavex.ingestUrl", BuildConfig.INGEST_URL),
) {
    suspend fun sendDayPayload(
        apiKey: String,
        payload: DailyIngestPayload,
        zoneId: ZoneId = ZoneId.systemDefault(),
        resetHour: Int = 4,
    ): IngestResult = withContext(Dispatchers.IO) {
        val jsonBody = PayloadSerializer.toIngestJson(
            payload = payload,
            zoneId = zoneId,
            resetHour = resetHour,
        )
        postJson(apiKey, jsonBody)
    }

    /**
     * Each call opens and disconnects its own connection, and no state is kept between calls.
     */
    private fun postJson(apiKey: String, jsonBody: String): IngestResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("x-tordavex-key", apiKey.trim())
            }

            // Closing the writer via use sends the body before the status is read.
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(jsonBody)
                writer.flush()
            }

            val statusCode = connection.responseCode
            val responseText = (
                if (statusCode in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream can be null when the server sends no body, leaving responseText
                    // null.
                    connection.errorStream
                }
                )?.bufferedReader(StandardCharsets.UTF_8)?.use(BufferedReader::readText)

            // A body that is empty or not a JSON object leaves json null, so the fallback messages
            // below are used.
            val json = runCatching { JSONObject(responseText.orEmpty()) }.getOrNull()
            // optString returns an empty string for a missing field, so the blank check moves on
            // from error to message.
            val responseMessage = json?.optString("error")?.takeIf { it.isNotBlank() }
                ?: json?.optString("message")?.takeIf { it.isNotBlank() }

            when {
                statusCode in 200..299 -> {
                    // A 2xx reply counts as success only when the body says success is true; for
                    // example, 200 with {"success":false,"error":"bad day"} becomes
                    // ClientFailure(200, "bad day").
                    if (json?.optBoolean("success") == true) {
                        IngestResult.Success(responseMessage ?: "Synced")
                    } else {
                        IngestResult.ClientFailure(statusCode, responseMessage ?: "Unexpected response")
                    }
                }

                statusCode == 401 || statusCode == 403 -> {
                    IngestResult.Unauthorized(responseMessage ?: "Key not recognized")
                }

                // Rate limiting and server errors are marked transient; for example, 503 with no
                // body gives the message "Server error (503)".
                statusCode == 429 || statusCode >= 500 -> {
                    IngestResult.TransientFailure(
                        statusCode = statusCode,
                        message = responseMessage ?: "Server error ($statusCode)",
                    )
                }

                else -> {
                    // Remaining statuses, such as 400 or 404, are treated as client failures.
                    IngestResult.ClientFailure(
                        statusCode = statusCode,
                        message = responseMessage ?: "Request failed ($statusCode)",
                    )
                }
            }
        } catch (error: Exception) {
            // Exceptions, including a malformed endpoint URL or a timeout, are reported as
            // transient with statusCode -1.
            IngestResult.TransientFailure(
                statusCode = -1,
                message = error.message ?: "Network error",
            )
        } finally {
            // Runs on every path, including the exception path once the connection object exists.
            connection?.disconnect()
        }
    }
}
