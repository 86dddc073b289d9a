/*
 * Ktor route handler that responds with whatever LifecycleTool.inspect() returns and reads nothing
 * from the request.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.LifecycleTool
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.lifecycleRoute() {
    call.respond(LifecycleTool.inspect())
}
