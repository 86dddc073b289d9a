package dev.normelio.agent.server

import dev.normelio.agent.tools.SharedPreferencesTool

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Responds with the SharedPreferences inspection result.
 *
 * Query parameters:
 * - file: (optional) SharedPreferences file name.
 * - key: (optional) Key to retrieve.
 */
internal suspend fun RoutingContext.inspectSharedPreferencesRoute() {
    val app = AgentServer.application
    // With no Application, answer 503 with a JSON error and stop; nothing below may run.
    if (app == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No Application context") })
        return
    }

    // Absent parameters stay null and are passed on unchanged.
    val fileName = call.request.queryParameters["file"]
    val key = call.request.queryParameters["key"]

    val result = SharedPreferencesTool.inspect(app.applicationContext, fileName, key)
    call.respond(result)
}
