/*
 * Checks the agent's compose-state tool against the launched host. After the button is tapped, the
 * remembered states must include a mutableStateOf holding the tap count. A composable filter that
 * matches nothing must report zero states.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ComposeStateTest {

    @Test
    fun listsTheRememberedStateWithItsValueAndFiltersByComposable() {
        // tapButton(7) is expected to leave HomeScreen's taps counter at 7, the value searched for
        // below.
        launchHost().tapButton(7)

        val states = agent("/tools/compose-state").second
        assertTrue(states["composition_count"]!!.jsonPrimitive.int > 0)
        assertTrue(states["states"]!!.jsonArray.any {
            it.jsonObject["type"]!!.jsonPrimitive.content == "mutableStateOf" &&
                it.jsonObject["value"]!!.jsonPrimitive.content == "7"
        })

        // NoSuchComposable names no composable in the host, so the filter leaves state_count at 0
        // rather than failing.
        assertEquals(0, agent("/tools/compose-state?composable=NoSuchComposable").second["state_count"]!!.jsonPrimitive.int)
    }
}
