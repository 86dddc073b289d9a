/*
 * ExampleApp starts the agent in Application.onCreate, so /health answers with status ok and lists
 * its tools before any activity is launched.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class HealthTest {

    @Test
    fun startedByTheHostItListsItsTools() {
        val (code, health) = agent("/health")
        assertEquals(200, code)
        assertEquals("ok", health["status"]!!.jsonPrimitive.content)
        // Pinned to the number of registered tools; adding or removing a tool means changing this
        // count.
        assertEquals(16, health["tools"]!!.jsonArray.size)
    }
}
