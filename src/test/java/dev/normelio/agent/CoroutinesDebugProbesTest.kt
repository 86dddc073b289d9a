/*
 * Checks that /tools/coroutines takes its data from DebugProbes when the coroutines debug library
 * is on the class path. It expects no error and a raw text dump. The class comment explains that
 * this test relies on its own run to supply that library.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Run by its own surefire execution, with kotlinx-coroutines-debug on the host's class path. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class CoroutinesDebugProbesTest {

    @Test
    fun withDebugProbesDumpsTheCoroutines() {
        val coroutines = agent("/tools/coroutines").second
        assertEquals("DebugProbes", coroutines["source"]!!.jsonPrimitive.content)
        assertNull(coroutines["error"])
        // The dump is checked only by its opening heading, not by which coroutines it lists.
        assertTrue(coroutines["raw_dump"]!!.jsonPrimitive.content.startsWith("Coroutines dump"))
    }
}
