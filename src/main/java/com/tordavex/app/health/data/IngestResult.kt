/*
 * Closed set of ingest outcomes, so a `when` over it covers success, unauthorized, client and
 * transient failures.
 */
package com.tordavex.app.health.data

sealed interface IngestResult {
    data class Success(val message: String) : IngestResult
    data class Unauthorized(val message: String) : IngestResult
    data class ClientFailure(val statusCode: Int, val message: String) : IngestResult
    data class TransientFailure(val statusCode: Int, val message: String) : IngestResult
}
