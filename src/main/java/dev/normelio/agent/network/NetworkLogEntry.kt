package dev.normelio.agent.network

/**
 * A single captured HTTP request/response record.
 */
data class NetworkLogEntry(
    /** Request start timestamp (epoch millis). */
    val timestamp: Long,
    /** HTTP method: GET, POST, PUT, DELETE, etc. */
    val method: String,
    /** Full request URL. */
    val url: String,
    /** HTTP status code. */
    val statusCode: Int,
    /** Round-trip duration in milliseconds. */
    val durationMs: Long,
    /** Request Content-Type header, if any. */
    val requestContentType: String?,
    /** Request headers (sensitive headers masked). */
    val requestHeaders: Map<String, String>,
    /** Request body preview (truncated to 1024 characters), or its size for large bodies. */
    val requestBodyPreview: String?,
    /** Response Content-Type header, if any. */
    val responseContentType: String?,
    /** Response headers (sensitive headers masked). */
    val responseHeaders: Map<String, String>,
    /** Response body preview (truncated to 4096 characters). */
    val responseBodyPreview: String?,
)
