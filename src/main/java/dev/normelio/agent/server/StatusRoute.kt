/*
 * Answers /status with a fixed status and version plus the list of tool names held by AgentServer.
 */
package dev.normelio.agent.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal suspend fun RoutingContext.statusRoute() {
    call.respond(
        buildJsonObject {
            put("status", "ok")
            put("version", "0.1.0")
            putJsonArray("tools") {
                // Each name becomes a JSON string, and the list keeps its order.
                AgentServer.toolNames.forEach { add(JsonPrimitive(it)) }
            }
        }
    )
}
