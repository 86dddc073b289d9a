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

internal fun CoroutineScope.startEmbeddedServer() {
    try {
        android.util.Log.i("NormeLio", "Starting embedded agent server on port 8077")
        embeddedServer(CIO, port = 8077, host = "127.0.0.1") {
            install(ContentNegotiation) { json() }
            routing {
                get("/health", health())
                get("/tools/permissions", permissions())
                get("/tools/lifecycle", lifecycle())
                get("/tools/navigation", navigation())
                get("/tools/datastore", datastore())
                get("/tools/coroutines", coroutines())
                post("/tools/deeplink", deeplink())

                post("/tools/semantic-query") {
                    val activity = AgentServer.currentActivity?.get()
                    if (activity == null) {
                        call.response.status(HttpStatusCode.ServiceUnavailable)
                        call.respond(buildJsonObject { put("error", "No active Activity") })
                        return@post
                    }

                    val payload = call.receive<JsonObject>()
                    // Missing or non-primitive selector falls back to matching everything
                    val selector = payload["selector"]?.jsonPrimitive?.content ?: "*"
                    call.respond(SemanticQueryTool.query(activity, selector))
                }

                get("/tools/lazy-list-profile") {
                    val activity = AgentServer.currentActivity?.get()
                    if (activity == null) {
                        call.response.status(HttpStatusCode.ServiceUnavailable)
                        call.respond(buildJsonObject { put("error", "No active Activity") })
                        return@get
                    }

                    call.respond(LazyListProfileTool.inspect(activity))
                }

                get("/tools/compose-state", composeState())
                post("/tools/recompositions/start", startRecompositions())
                get("/tools/recompositions/results", recompositionResults())
                get("/tools/stability-analysis", stabilityAnalysis())
                get("/tools/shared-preferences", sharedPreferences())
                get("/tools/viewmodel-state", viewModelState())
                get("/tools/current-screen", currentScreen())
                get("/tools/network-logs", networkLogs())
            }
        }.start(wait = true)
    } catch (error: Exception) {
        android.util.Log.e("NormeLio", "Agent server failed to start: ${error.message}", error)
        AgentServer.started = false
    }
}
