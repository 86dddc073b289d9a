/*
 * Launches the example host, asks the agent's view-model state tool for view models matching
 * "example", and checks the one match's saved-state entry and state flow.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.int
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
class ViewModelStateTest {

    @Test
    fun readsTheSavedStateAndStateFlowsOfTheFilteredViewModel() {
        launchHost()

        // The HTTP status is dropped, and only the JSON body is checked.
        val state = agent("/tools/viewmodel-state?viewModel=example").second
        assertEquals(1, state["matched_count"]!!.jsonPrimitive.int)
        val viewModel = state["viewmodels"]!!.jsonArray.single().jsonObject
        val saved = viewModel["saved_state_handle"]!!.jsonObject["entries"]!!.jsonArray.single().jsonObject
        assertEquals("user_id", saved["key"]!!.jsonPrimitive.content)
        // Values are reported as JSON-encoded text, so the string 42 arrives with its quotes.
        assertEquals("\"42\"", saved["value"]!!.jsonPrimitive.content)
        val flow = viewModel["state_flows"]!!.jsonArray.single().jsonObject
        assertEquals("status", flow["field"]!!.jsonPrimitive.content)
        // Likewise, the flow's value is the JSON string "ready", quotes included.
        assertEquals("\"ready\"", flow["value"]!!.jsonPrimitive.content)
    }
}
