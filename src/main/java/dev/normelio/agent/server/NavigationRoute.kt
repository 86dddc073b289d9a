/*
 * Ktor route handler that takes the Activity held by AgentServer.currentActivity, passes it to
 * NavigationTool.inspect and responds with the result.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.NavigationTool
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun RoutingContext.navigationRoute() {
    // If the holder is null or get() yields null, the route sets 503 before responding, so the
    // JSON error goes out with that status, and the return keeps NavigationTool from running.
    val activity = AgentServer.currentActivity?.get() ?: run {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No active Activity") })
        return
    }
    call.respond(NavigationTool.inspect(activity))
}
