/*
 * Checks the recompositions tools as a start-then-read session. Results before any start return an
 * error. After a 300 ms session in which the button is tapped, results must be complete with a
 * positive recomposition count.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class RecompositionTest {

    @Test
    fun countsTheRecompositionsOfAWindow() {
        val host = launchHost()
        val none = agent("/tools/recompositions/results").second
        // No session has been started, so results must return this exact error text.
        assertEquals("No active tracking session. Call start first.", none["error"]!!.jsonPrimitive.content)

        // Opens a tracking window of 300 ms.
        val started = agent("/tools/recompositions/start", """{"duration_ms": 300}""").second
        assertEquals("tracking_started", started["status"]!!.jsonPrimitive.content)
        // The taps change HomeScreen's state inside the window, so there are recompositions to
        // count.
        host.tapButton(3)
        // Waits out the whole window, so the session has ended and the status is "complete".
        Thread.sleep(300)

        val results = agent("/tools/recompositions/results").second
        assertEquals("complete", results["status"]!!.jsonPrimitive.content)
        assertTrue(results["total_recompositions"]!!.jsonPrimitive.int > 0)
    }
}
