/*
 * Ktor route handler that responds with DataStoreTool.inspect's result for the application
 * context, or with a 503 error object when AgentServer holds no Application.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.DataStoreTool

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RoutingContext.inspectDataStore() {
    val app =
        AgentServer.application
            ?: return run {
                // The status is set before respond so the error body goes out as 503.
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(buildJsonObject { put("error", "No Application context") })
            }
    call.respond(DataStoreTool.inspect(app.applicationContext))
}
