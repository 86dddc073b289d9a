/*
 * Checks /tools/datastore before and after a Preferences DataStore file is written. The test
 * writes the file itself through the DataStore library, at the usual datastore directory under
 * filesDir. It then expects the agent to report that one file by name, with each key's value.
 */
package dev.normelio.agent

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.normelio.example.ExampleApp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class DataStoreTest {

    @Test
    fun readsTheEntriesOfAPreferencesFile() {
        // No DataStore file has been written yet, so the tool must report exists as false.
        assertFalse(agent("/tools/datastore").second["exists"]!!.jsonPrimitive.boolean)

        // The store gets its own scope with a Job so that cancelling the scope afterwards shuts
        // the store down once the write is done.
        val scope = CoroutineScope(Dispatchers.IO + Job())
        val store = PreferenceDataStoreFactory.create(scope = scope) {
            // The file sits under filesDir/datastore with the preferences_pb suffix; the agent's
            // report names the file "settings.preferences_pb".
            File(RuntimeEnvironment.getApplication().filesDir, "datastore/settings.preferences_pb")
        }
        // runBlocking waits until edit has written the file, so the agent reads the new entries
        // and not an empty store.
        runBlocking {
            store.edit {
                it[stringPreferencesKey("theme")] = "dark"
                it[intPreferencesKey("launches")] = 3
            }
        }
        scope.cancel()

        // single() also checks that exactly one DataStore file is listed.
        val stored = agent("/tools/datastore").second["files"]!!.jsonArray.single().jsonObject
        assertEquals("settings.preferences_pb", stored["name"]!!.jsonPrimitive.content)
        val entries = stored["entries"]!!.jsonObject
        assertEquals("dark", entries["theme"]!!.jsonPrimitive.content)
        // jsonPrimitive.content of the number 3 is "3" whether the agent sends it as a string or a
        // number, so this holds either way.
        assertEquals("3", entries["launches"]!!.jsonPrimitive.content)
    }
}
