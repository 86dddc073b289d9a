/*
 * Serves the result of CurrentScreenTool.inspect for the current Activity, or a 503 JSON error
 * when there is none.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.CurrentScreenTool

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Responds with the current screen information of the current Activity.
 */
internal suspend fun RoutingContext.inspectCurrentScreenRoute() {
    // Both the holder and the value from get() can be null, and either way the request gets the
    // error reply below.
    val activity = AgentServer.currentActivity?.get()
    if (activity == null) {
        // The status is set first so that the JSON error body is sent with 503.
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No active Activity") })
        return
    }

    val result = CurrentScreenTool.inspect(activity)
    call.respond(result)
}
