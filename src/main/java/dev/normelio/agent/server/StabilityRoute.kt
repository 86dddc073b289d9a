/*
 * Ktor handler that runs stability analysis on the current Activity and replies with its result,
 * or 503 with a JSON error when no Activity is held.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.StabilityAnalysisTool

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RoutingContext.stabilityRoute() {
    val activity = AgentServer.currentActivity?.get()
    if (activity == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No active Activity") })
        return
    }

    // Optional filter, which is null when the composable parameter is absent.
    val filter = call.request.queryParameters["composable"]
    val result = StabilityAnalysisTool.analyze(activity, filter)
    call.respond(result)
}
