/*
 * Checks /tools/stability-analysis on the launched host. It expects at least one composition and
 * at least one analysis. At least one parameter must be reported as a lambda whose stability
 * depends on its captures.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class StabilityTest {

    @Test
    fun analysesTheParametersOfTheHostsComposables() {
        // The analysis needs a live composition, which launching the host provides.
        launchHost()

        val stability = agent("/tools/stability-analysis").second
        assertTrue(stability["composition_count"]!!.jsonPrimitive.int > 0)
        assertTrue(stability["analyses"]!!.jsonArray.isNotEmpty())
        // The lambdas that the composable lambdas hold count against skipping.
        assertTrue(stability["analyses"]!!.jsonArray.flatMap { it.jsonObject["parameters"]!!.jsonArray }.any {
            it.jsonObject["reason"]!!.jsonPrimitive.content == "lambda — stability depends on captures"
        })
    }
}
