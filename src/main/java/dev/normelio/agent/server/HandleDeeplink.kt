/*
 * Ktor route handler that opens a deep link through the current Activity. It needs an Activity
 * held by AgentServer and a non-blank "uri" string in the JSON body, and answers 503 or 400 with
 * an error object otherwise. On success it responds with DeeplinkTool.execute's result.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.DeeplinkTool

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun RoutingContext.handleDeeplink() {
    // A null holder or a null get() result both lead to the 503 below, before the body is read.
    val activity = AgentServer.currentActivity?.get()
    if (activity == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No active Activity") })
        return
    }
    val body = call.receive<JsonObject>()
    val uri = body["uri"]?.jsonPrimitive?.content
    if (uri.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(buildJsonObject { put("error", "Missing 'uri' field in request body") })
        return
    }
    call.respond(DeeplinkTool.execute(activity, uri))
}
