package dev.normelio.agent.server

import dev.normelio.agent.tools.ViewModelStateTool

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Responds with the ViewModel state of the current Activity.
 *
 * Query parameters:
 * - viewModel: (optional) Name of a specific ViewModel to return.
 */
internal suspend fun RoutingContext.inspectViewModelRoute() {
    // Both an unset reference and one whose get() returns null end up here as null, and both get
    // 503.
    val activity = AgentServer.currentActivity?.get()
    if (activity == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(buildJsonObject { put("error", "No active Activity") })
        return
    }

    // A missing parameter is passed as null.
    val targetName = call.request.queryParameters["viewModel"]
    val result = ViewModelStateTool.inspect(activity, targetName)
    call.respond(result)
}
