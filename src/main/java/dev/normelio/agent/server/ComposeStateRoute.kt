package dev.normelio.agent.server

import dev.normelio.agent.tools.ComposeStateTool
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Answers /compose-state with ComposeStateTool's inspection of the current Activity, or 503 when
 * none is available.
 */
internal suspend fun RoutingContext.composeStateRoute() {
    // The result is null when no reference was set or the Activity was collected.
    val activity = AgentServer.currentActivity?.get()
    if (activity == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            buildJsonObject { put("error", "No active Activity") }
        )
        return
    }

    // This is null when the query omits "composable".
    val filter = call.request.queryParameters["composable"]
    call.respond(ComposeStateTool.inspect(activity, filter))
}
