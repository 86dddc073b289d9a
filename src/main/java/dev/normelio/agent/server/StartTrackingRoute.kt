/*
 * Ktor handler that starts recomposition tracking on the current Activity for a duration taken
 * from the JSON body and replies with the tool's result, or 503 when no Activity is held.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.RecompositionTrackingTool

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun RoutingContext.startTrackingRoute() {
    val activity = AgentServer.currentActivity?.get()
    if (activity == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No active Activity") })
        return
    }

    val body = call.receive<JsonObject>()
    // The value is parsed from its text, so 3000 and "3000" both give 3000; a missing key, null or
    // a non-integer such as 1.5 falls back to 5000 ms.
    val durationMs = body["duration_ms"]?.jsonPrimitive?.content?.toLongOrNull() ?: 5000L

    val result = RecompositionTrackingTool.startTracking(activity, durationMs)
    call.respond(result)
}
