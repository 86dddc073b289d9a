/*
 * Checks /tools/navigation after the host navigates from home to detail. It expects the current
 * route, the back stack depth, both routes of the graph and the deep link that the detail
 * destination declares.
 */
package dev.normelio.agent

import androidx.navigation.fragment.NavHostFragment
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
class NavigationTest {

    @Test
    fun reportsTheDestinationBackStackGraphAndDeepLinks() {
        // The NavHostFragment is found as the primary navigation fragment that
        // ExampleActivity.onCreate set, and detail is reached by its route string.
        val host = launchHost()
        (host.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController.navigate("detail")
        // Lets the navigation take effect before the agent reads the controller.
        idleFrames()

        val navigation = agent("/tools/navigation").second
        assertEquals("detail", navigation["current_destination"]!!.jsonObject["route"]!!.jsonPrimitive.content)
        // The graph's own entry, home, then detail.
        assertEquals(3, navigation["back_stack_depth"]!!.jsonPrimitive.int)
        val destinations = navigation["graph"]!!.jsonObject["destinations"]!!.jsonArray.map { it.jsonObject }
        // A set, so the order in which the graph lists its destinations does not matter.
        assertEquals(setOf("home", "detail"), destinations.map { it["route"]!!.jsonPrimitive.content }.toSet())
        val detail = destinations.single { it["route"]!!.jsonPrimitive.content == "detail" }
        // The detail destination has exactly one deep link, the one added in the graph builder.
        assertEquals("example://detail", detail["deep_links"]!!.jsonArray.single().jsonPrimitive.content)
    }
}
