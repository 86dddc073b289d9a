/*
 * Runs a local HTTP agent for the app. start stores the Application, registers LifecycleTool and
 * launches server work on an IO coroutine scope. The route functions in the sibling files read
 * this object's shared fields.
 */
package dev.normelio.agent.server

import android.app.Activity
import android.app.Application
import android.util.Log
import dev.normelio.agent.tools.LifecycleTool
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AgentServer {

    private const val TAG = "NormeLio"
    internal const val PORT = 8077
    internal const val HOST = "127.0.0.1"

    /**
     * Any uncaught coroutine failure is logged and clears started, so a later start call can
     * retry.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e(TAG, "Agent server error: ${exception.message}", exception)
        started = false
    }

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so it can still launch after
     * an error.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    internal var started = false

    /**
     * Held weakly so a destroyed Activity can still be collected, after which get() returns null.
     */
    internal var currentActivity: WeakReference<Activity>? = null

    internal var application: Application? = null

    /**
     * The /status route reports these names in this order.
     */
    internal val toolNames = listOf(
        "permissions",
        "lifecycle",
        "navigation",
        "datastore",
        "coroutines",
        "deeplink",
        "semantic-query",
        "lazy-list-profile",
        "compose-state",
        "recompositions-start",
        "recompositions-results",
        "stability-analysis",
        "shared-preferences",
        "viewmodel-state",
        "current-screen",
        "network-logs",
    )

    fun start(app: Application) {
        // While started stays true, repeated calls do nothing.
        if (started) return
        started = true
        this.application = app
        LifecycleTool.register(app)

        scope.launch { startEmbeddedServer() }
    }

    // Runs the HTTP server on the calling thread until it stops.
    private fun startServer() {
        embeddedServer(CIO, port = PORT, host = HOST) {
            install(ContentNegotiation) { json() }
            routing {
                get("/status") { statusRoute() }
                get("/compose-state") { composeStateRoute() }
            }
        }.start(wait = true)
    }

}
