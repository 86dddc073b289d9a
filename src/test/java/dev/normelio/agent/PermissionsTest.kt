/*
 * Checks how /tools/permissions reports CAMERA, a dangerous permission that the host declares,
 * before and after it is granted. Both checks read the tool's fresh output through camera().
 */
package dev.normelio.agent

import android.Manifest
import dev.normelio.example.ExampleApp
import dev.normelio.example.declareHostManifest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class PermissionsTest {

    /**
     * Picks the entry whose permission is named plain "CAMERA", so the tool reports names without
     * the android.permission prefix. single() fails if CAMERA is missing or listed twice.
     */
    private fun camera() = agent("/tools/permissions").second["permissions"]!!.jsonArray
        .map { it.jsonObject }.single { it["permission"]!!.jsonPrimitive.content == "CAMERA" }

    @Test
    fun reportsADeclaredDangerousPermissionBeforeAndAfterItIsGranted() {
        val host = launchHost()
        // Adds CAMERA to the requested permissions; without this the single() lookup in camera()
        // finds no entry.
        declareHostManifest(host.application)

        val denied = camera()
        assertTrue(denied["dangerous"]!!.jsonPrimitive.boolean)
        assertFalse(denied["granted"]!!.jsonPrimitive.boolean)
        // Nothing has asked for the permission yet, so no rationale is due.
        assertFalse(denied["should_show_rationale"]!!.jsonPrimitive.boolean)
        // Never requested yet: not known to be denied for good.
        assertEquals(JsonNull, denied["permanently_denied"])

        // Grants the permission through Robolectric's application shadow; camera() then reads the
        // new state.
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        val granted = camera()
        assertTrue(granted["granted"]!!.jsonPrimitive.boolean)
        // Once the permission is granted the key is left out; assertNull checks that it is absent,
        // which differs from the JsonNull value of permanently_denied above.
        assertNull(granted["should_show_rationale"])
    }
}
