/*
 * Checks /tools/deeplink in two cases. A URI that the host's manifest resolves must open in the
 * app and start an activity with that data. A body without a uri must be rejected with 400.
 */
package dev.normelio.agent

import android.net.Uri
import dev.normelio.example.ExampleApp
import dev.normelio.example.declareHostManifest
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class DeeplinkTest {

    @Test
    fun opensALinkThatTheHostResolves() {
        val host = launchHost()
        declareHostManifest(host.application)

        val (code, result) = agent("/tools/deeplink", """{"uri": "example://detail"}""")
        assertEquals(200, code)
        assertTrue(result["resolved_in_app"]!!.jsonPrimitive.boolean)
        assertTrue(result["success"]!!.jsonPrimitive.boolean)
        // Robolectric records activity starts instead of running them; nextStartedActivity is the
        // intent the tool sent, and its data must be the URI exactly.
        assertEquals(Uri.parse("example://detail"), shadowOf(host).nextStartedActivity.data)

        // An empty JSON object carries no uri, and the tool must answer 400.
        assertEquals(400, agent("/tools/deeplink", "{}").first)
    }
}
