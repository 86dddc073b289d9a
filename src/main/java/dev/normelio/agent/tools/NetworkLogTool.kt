/*
 * Reads the captured HTTP calls from the interceptor object, optionally narrows them by a URL
 * substring, keeps the last entries up to a limit, and returns them as a JSON report with counts
 * and per-call details. When the interceptor reports that it is not installed, a hint object is
 * returned instead. Any Exception thrown along the way becomes a single "error" field, so callers
 * receive a JsonObject rather than a throw.
 */
package dev.normelio.agent.tools

import dev.normelio.agent.network.NormeLioNetworkInterceptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Surfaces recent HTTP calls captured by NormeLioNetworkInterceptor.
 *
 * Returns request/response timing, status codes, headers and body previews.
 */
object NetworkLogTool {

    /**
     * limit goes straight to takeLast, so a negative value throws IllegalArgumentException, which
     * the catch turns into an error object; a limit larger than the list simply returns every
     * entry.
     */
    fun inspect(limit: Int = 20, urlFilter: String? = null): JsonObject {
        return try {
            val interceptor = NormeLioNetworkInterceptor

            // This return leaves inspect at once, with log_count fixed at 0 and no filtering done.
            if (!interceptor.isInstalled) {
                return buildJsonObject {
                    put("installed", false)
                    put("log_count", 0)
                    put("hint", buildString {
                        appendLine("Network interceptor is not installed.")
                        appendLine("To enable network logging, add to your OkHttpClient:")
                        appendLine("  OkHttpClient.Builder()")
                        appendLine("    .addInterceptor(NormeLioNetworkInterceptor.get())")
                        appendLine("    .build()")
                    })
                }
            }

            // Declared var so the filtered list can replace it; filtered_count below is its size
            // after filtering but before the limit.
            var logs = interceptor.getLogs()

            // Apply URL filter
            if (urlFilter != null) {
                // The match is a case-insensitive substring test, so the filter "API" keeps a URL
                // containing "/api/users".
                logs = logs.filter { it.url.contains(urlFilter, ignoreCase = true) }
            }

            // Apply limit
            val limited = logs.takeLast(limit)

            // The counts show each stage: for example, 50 entries left after filtering with limit
            // 20 give filtered_count 50 and returned_count 20.
            buildJsonObject {
                put("installed", true)
                put("total_captured", interceptor.getTotalCount())
                put("filtered_count", logs.size)
                put("returned_count", limited.size)
                if (urlFilter != null) put("url_filter", urlFilter)

                putJsonArray("logs") {
                    limited.forEach { entry ->
                        add(buildJsonObject {
                            put("timestamp", entry.timestamp)
                            put("method", entry.method)
                            put("url", entry.url)
                            put("status_code", entry.statusCode)
                            put("duration_ms", entry.durationMs)
                            // Null fields get placeholders ("none" for content types, empty string
                            // for previews), so every entry carries the same keys.
                            put("request_content_type", entry.requestContentType ?: "none")
                            put("request_body_preview", entry.requestBodyPreview ?: "")
                            put("response_content_type", entry.responseContentType ?: "none")
                            put("response_body_preview", entry.responseBodyPreview ?: "")

                            putJsonObject("request_headers") {
                                entry.requestHeaders.forEach { (k, v) -> put(k, v) }
                            }
                            putJsonObject("response_headers") {
                                entry.responseHeaders.forEach { (k, v) -> put(k, v) }
                            }
                        })
                    }
                }
            }
        } catch (e: Exception) {
            // If the exception has no message, the text ends in "null".
            buildJsonObject {
                put("error", "Network log inspection failed: ${e.message}")
            }
        }
    }
}
