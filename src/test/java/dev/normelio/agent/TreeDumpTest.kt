/*
 * Checks that a broadcast makes the agent log the example screen's semantics tree as JSON under
 * the NormeLio tag, between TREE_START and TREE_END marker lines.
 */
package dev.normelio.agent

import android.content.Intent
import android.os.Looper
import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class TreeDumpTest {

    @Test
    fun theBroadcastLogsTheScreensSemanticsTree() {
        val host = launchHost()
        host.sendBroadcast(Intent("dev.normelio.DUMP_TREE"))
        // Idling the main looper delivers the broadcast, so the tree is logged before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val lines = ShadowLog.getLogsForTag("NormeLio").map { it.msg }
        val tree = lines.subList(lines.indexOf("TREE_START") + 1, lines.indexOf("TREE_END")).joinToString("")
        // single() fails unless exactly one root is logged.
        val nodes = Json.parseToJsonElement(tree).jsonObject["roots"]!!.jsonArray.single().jsonObject["nodes"]!!
        assertTrue(nodes.toString().contains("NormeLio example"))
    }
}
