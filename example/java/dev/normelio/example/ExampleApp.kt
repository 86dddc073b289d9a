package dev.normelio.example

import android.app.Application
import dev.normelio.agent.server.AgentServer

/**
 * The example host app's Application: it starts the agent, as a host app does.
 */
class ExampleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AgentServer.start(this)
    }
}
