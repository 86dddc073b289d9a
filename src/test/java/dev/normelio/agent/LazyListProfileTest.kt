/*
 * Checks /tools/lazy-list-profile on the host's 30-item list. The list is scrolled to index 5
 * through its semantics action, and the tool must report that first visible index, the total count
 * and some visible items.
 */
package dev.normelio.agent

import androidx.compose.ui.semantics.SemanticsActions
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
class LazyListProfileTest {

    @Test
    fun reportsTheScrollPositionOfTheHostsList() {
        val host = launchHost()
        // The first semantics node offering ScrollToIndex is the LazyColumn; its action is called
        // directly with index 5, not by a gesture.
        host.semanticsNodes().first { SemanticsActions.ScrollToIndex in it.config }
            .config[SemanticsActions.ScrollToIndex].action!!(5)
        // Lets frames run so the scroll is laid out before the agent reads the list state.
        idleFrames()

        val list = agent("/tools/lazy-list-profile").second["lazy_lists"]!!.jsonArray.single().jsonObject
        assertEquals(5, list["first_visible_item_index"]!!.jsonPrimitive.int)
        // 30 comes from items(30) in HomeScreen.
        assertEquals(30, list["total_items_count"]!!.jsonPrimitive.int)
        assertTrue(list["visible_items"]!!.jsonArray.isNotEmpty())
    }
}
