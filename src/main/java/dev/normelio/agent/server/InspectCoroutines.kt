/*
 * Ktor route handler that responds with CoroutineTool.inspect()'s result and reads no request
 * input.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.CoroutineTool

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.inspectCoroutines() {
    call.respond(CoroutineTool.inspect())
}
