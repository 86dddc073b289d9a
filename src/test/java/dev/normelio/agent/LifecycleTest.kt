/*
 * Checks that the agent tracks the host's activities. With none launched, /tools/current-screen
 * answers 503. Once the host is launched, it names ExampleActivity, and /tools/lifecycle lists
 * that one activity as RESUMED.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class LifecycleTest {

    @Test
    fun theResumedHostActivityIsCurrentAndListedAsResumed() {
        // Nothing has been launched yet, so there is no current screen and the tool answers 503
        // instead of 200.
        assertEquals(503, agent("/tools/current-screen").first)
        launchHost()

        val (code, screen) = agent("/tools/current-screen")
        assertEquals(200, code)
        assertEquals("ExampleActivity", screen["activity_class"]!!.jsonPrimitive.content)

        val lifecycle = agent("/tools/lifecycle").second
        // single() also checks that no other activity is being tracked.
        val activity = lifecycle["activities"]!!.jsonArray.single().jsonObject
        assertEquals("ExampleActivity", activity["class"]!!.jsonPrimitive.content)
        assertEquals("RESUMED", activity["state"]!!.jsonPrimitive.content)
    }
}
