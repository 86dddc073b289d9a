/*
 * Checks /tools/shared-preferences on two preference files that the test writes itself. Each entry
 * comes back with its value and type, and the auth token is masked. The file and key filters both
 * narrow the result. entries() reduces the tool's output to file name, then key, then "value:
 * type".
 */
package dev.normelio.agent

import android.content.Context
import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class SharedPreferencesTest {

    /** Each file's entries as key to "value: type". */
    private fun entries(query: String) = agent("/tools/shared-preferences$query").second["files"]!!.jsonArray
        .associate { file ->
            file.jsonObject["name"]!!.jsonPrimitive.content to file.jsonObject["entries"]!!.jsonArray.associate {
                // Each entry is reduced to key and "value: type", so one map comparison checks
                // value, type and masking together.
                val entry = it.jsonObject
                entry["key"]!!.jsonPrimitive.content to
                    "${entry["value"]!!.jsonPrimitive.content}: ${entry["type"]!!.jsonPrimitive.content}"
            }
        }

    @Test
    fun listsTypedEntriesMasksSecretsAndFilters() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so both files exist before the agent reads them.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putString("user_name", "ada").putInt("launch_count", 3).putString("auth_token", "t0k3n").commit()
        app.getSharedPreferences("display", Context.MODE_PRIVATE).edit().putBoolean("dark_mode", true).commit()

        // The masked auth_token still reports its type as String; only the value is replaced.
        assertEquals(
            mapOf(
                "session" to mapOf("user_name" to "ada: String", "launch_count" to "3: Int", "auth_token" to "****REDACTED****: String"),
                "display" to mapOf("dark_mode" to "true: Boolean"),
            ),
            entries(""),
        )
        // "sess" matches the file name session but not display, so file filtering matches part of
        // the name.
        assertEquals(setOf("session"), entries("?file=sess").keys)
        // With a key filter, files with no matching key stay in the result as empty maps; display
        // appears with no entries.
        assertEquals(mapOf("session" to mapOf("launch_count" to "3: Int"), "display" to emptyMap()), entries("?key=launch"))
    }
}
