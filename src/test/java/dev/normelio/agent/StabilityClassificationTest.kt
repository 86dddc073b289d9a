/*
 * Unit-tests StabilityAnalysisTool.classifyType on fully qualified type names, without
 * Robolectric. String and a persistent collection are stable, ArrayList is unstable, and a name
 * that resolves to no class is unknown.
 */
package dev.normelio.agent

import dev.normelio.agent.tools.StabilityAnalysisTool.classifyType
import org.junit.Assert.assertEquals
import org.junit.Test

class StabilityClassificationTest {

    @Test
    fun classifiesTypesByName() {
        assertEquals("stable", classifyType("kotlin.String").label)
        assertEquals("stable", classifyType("kotlinx.collections.immutable.PersistentList").label)
        assertEquals("unstable", classifyType("java.util.ArrayList").label)
        // com.example.Missing resolves to no class, so classifyType reports it as unknown rather
        // than unstable.
        assertEquals("unknown", classifyType("com.example.Missing").label)
    }
}
