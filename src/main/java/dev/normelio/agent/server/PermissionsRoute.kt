/*
 * Ktor route handler that passes the Activity from AgentServer.currentActivity to
 * PermissionsTool.inspect and responds with the result.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.PermissionsTool
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun RoutingContext.permissionsRoute() {
    // When the holder is null or get() yields null, the route answers 503 with an error object and
    // returns before PermissionsTool is called.
    val activity = AgentServer.currentActivity?.get() ?: run {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No active Activity") })
        return
    }

    call.respond(PermissionsTool.inspect(activity))
}
