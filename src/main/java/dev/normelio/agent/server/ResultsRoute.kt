/*
 * Ktor handler replying with recomposition tracking results for the current Activity; with no
 * Activity held it replies 503 with a JSON error.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.RecompositionTrackingTool

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RoutingContext.resultsRoute() {
    val activity = AgentServer.currentActivity?.get()
    if (activity == null) {
        // Set before respond so the error body is sent as 503, not 200.
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No active Activity") })
        return
    }

    val result = RecompositionTrackingTool.getResults(activity)
    call.respond(result)
}
