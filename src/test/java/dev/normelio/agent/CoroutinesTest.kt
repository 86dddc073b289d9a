/*
 * Checks the other branch of /tools/coroutines, without DebugProbes. The tool falls back to the
 * JVM's thread stack traces and must list at least one default dispatcher worker thread.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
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
class CoroutinesTest {

    @Test
    fun withoutDebugProbesListsTheAgentsCoroutineThreads() {
        val coroutines = agent("/tools/coroutines").second
        assertEquals("Thread.getAllStackTraces (fallback)", coroutines["source"]!!.jsonPrimitive.content)
        // The test starts no coroutine itself, so a DefaultDispatcher-worker thread must already
        // exist in the process when the tool runs.
        assertTrue(coroutines["threads"]!!.jsonArray.any {
            it.jsonObject["name"]!!.jsonPrimitive.content.startsWith("DefaultDispatcher-worker")
        })
    }
}
