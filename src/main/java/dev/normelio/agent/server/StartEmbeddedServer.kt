/*
 * Runs an embedded CIO web server for the agent that answers JSON requests with inspection tools
 * for the running app. Most routes hand off to separate handler functions. The semantic-query and
 * lazy-list-profile routes read the current activity from AgentServer themselves and answer 503
 * when none is held. A failure is logged and clears AgentServer.started.
 */
package dev.normelio.agent.server

import dev.normelio.agent.tools.LazyListProfileTool
import dev.normelio.agent.tools.SemanticQueryTool
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Because start is called with wait = true, this call blocks until the server stops, and
 * exceptions thrown while it starts are caught below.
 */
internal fun CoroutineScope.startEmbeddedServer() {
    try {
        android.util.Log.i("NormeLio", "Starting embedded agent server on port ${AgentServer.PORT}")
        embeddedServer(CIO, port = AgentServer.PORT, host = AgentServer.HOST) {
            // JSON content negotiation lets routes respond with JsonObject values and lets
            // receive<JsonObject> parse request bodies.
            install(ContentNegotiation) { json() }
            routing {
                get("/health") { statusRoute() }
                get("/tools/permissions") { permissionsRoute() }
                get("/tools/lifecycle") { lifecycleRoute() }
                get("/tools/navigation") { navigationRoute() }
                get("/tools/datastore") { inspectDataStore() }
                get("/tools/coroutines") { inspectCoroutines() }
                post("/tools/deeplink") { handleDeeplink() }

                post("/tools/semantic-query") {
                    // A null currentActivity and a reference whose get() returns null both lead to
                    // the 503 answer below.
                    val activity = AgentServer.currentActivity?.get()
                    if (activity == null) {
                        call.response.status(HttpStatusCode.ServiceUnavailable)
                        call.respond(buildJsonObject { put("error", "No active Activity") })
                        // Returning here keeps SemanticQueryTool from being called without an
                        // activity.
                        return@post
                    }

                    // The body is read only after the activity check, so a request made with no
                    // activity never has its body parsed.
                    val payload = call.receive<JsonObject>()
                    // Missing or non-primitive selector falls back to matching everything
                    val selector = payload["selector"]?.jsonPrimitive?.content ?: "*"
                    call.respond(SemanticQueryTool.query(activity, selector))
                }

                get("/tools/lazy-list-profile") {
                    val activity = AgentServer.currentActivity?.get()
                    // This is the same guard as in semantic-query, giving a 503 with an error
                    // object when no activity is available.
                    if (activity == null) {
                        call.response.status(HttpStatusCode.ServiceUnavailable)
                        call.respond(buildJsonObject { put("error", "No active Activity") })
                        return@get
                    }

                    call.respond(LazyListProfileTool.inspect(activity))
                }

                get("/tools/compose-state") { composeStateRoute() }
                // Tracking is begun by this POST, and its data is read back later through the
                // results route.
                post("/tools/recompositions/start") { startTrackingRoute() }
                get("/tools/recompositions/results") { resultsRoute() }
                get("/tools/stability-analysis") { stabilityRoute() }
                get("/tools/shared-preferences") { inspectSharedPreferencesRoute() }
                get("/tools/viewmodel-state") { inspectViewModelRoute() }
                get("/tools/current-screen") { inspectCurrentScreenRoute() }
                get("/tools/network-logs") { networkLogRoute() }
            }
        }.start(wait = true)
    } catch (error: Exception) {
        android.util.Log.e("NormeLio", "Agent server failed to start: ${error.message}", error)
        // Resets the started flag so AgentServer no longer reads as started after this failure.
        AgentServer.started = false
    }
}
