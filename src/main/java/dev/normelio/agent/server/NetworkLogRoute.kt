/*
 * Ktor route handler that reads two optional query parameters and passes them to
 * NetworkLogTool.inspect, responding with its result.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.NetworkLogTool
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.networkLogRoute() {
    // A missing or non-integer limit, such as limit=abc, falls back to 20, while a missing
    // url_filter is passed on as null.
    val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
    val urlFilter = call.request.queryParameters["url_filter"]
    call.respond(NetworkLogTool.inspect(limit, urlFilter))
}
