package dev.normelio.agent.tools

import android.content.Context
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Inspects DataStore files on disk (Preferences DataStore .preferences_pb format).
 *
 * DataStore files live in `filesDir/datastore/`. We parse the Preferences
 * proto to show key-value pairs.
 *
 * For Proto DataStore we can't read values directly — but for standard
 * Preferences DataStore, we can.
 */
internal object DataStoreTool {

    /**
     * A missing directory produces an exists=false object instead of an exception.
     */
    fun inspect(context: Context): JsonObject {
        val datastoreDir = File(context.filesDir, "datastore")

        if (!datastoreDir.exists() || !datastoreDir.isDirectory) {
            return buildJsonObject {
                put("datastore_dir", datastoreDir.absolutePath)
                put("exists", false)
                put("message", "No datastore directory found at ${datastoreDir.absolutePath}")
            }
        }

        // listFiles returns null on an I/O error or when the path is not a directory. That case is
        // treated as zero files.
        val files = datastoreDir.listFiles() ?: emptyArray()

        return buildJsonObject {
            put("datastore_dir", datastoreDir.absolutePath)
            put("exists", true)
            put("file_count", files.size)
            put("files", buildJsonArray {
                files.forEach { file ->
                    add(buildJsonObject {
                        put("name", file.name)
                        put("size_bytes", file.length())
                        put("last_modified", file.lastModified())
                        put("is_preferences", file.name.endsWith(".preferences_pb"))

                        // Try to read preferences if it's a standard preferences file
                        if (file.name.endsWith(".preferences_pb")) {
                            val prefs = tryReadPreferences(file)
                            if (prefs != null) {
                                put("entries", prefs)
                            } else {
                                put("entries_error", "Could not parse preferences (DataStore API not available via reflection)")
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * Try to read a Preferences DataStore file.
     *
     * Uses PreferencesSerializer reflectively; returns null if it is missing
     * or reading fails.
     */
    private fun tryReadPreferences(file: File): JsonObject? {
        try {
            // Loaded by reflection so the tool works without a compile-time datastore-preferences
            // dependency. If the class is absent, the method returns null.
            val serializerClass = Class.forName("androidx.datastore.preferences.core.PreferencesSerializer")
            // A Kotlin object: its instance is the static INSTANCE field.
            val serializer = serializerClass.getField("INSTANCE").get(null)

            // readFrom is a suspend function, compiled with a trailing Continuation. It never
            // suspends, so a plain Continuation is enough to call it.
            val readFrom = serializerClass.getMethod("readFrom", InputStream::class.java, Continuation::class.java)

            // use closes the stream even when readFrom throws.
            val preferences = FileInputStream(file).use { stream ->
                readFrom.invoke(serializer, stream, Continuation<Any?>(EmptyCoroutineContext) {})
            }

            // Preferences class has asMap() returning Map<Preferences.Key<*>, Any>
            val asMap = preferences!!.javaClass.getMethod("asMap")
            val map = asMap.invoke(preferences) as Map<*, *>

            return buildJsonObject {
                for ((keyWrapper, value) in map) {
                    // Key names come from the key's toString. Values are stringified, and a null
                    // value becomes the string "null".
                    val name = keyWrapper.toString()
                    put(name, value?.toString() ?: "null")
                }
            }
        } catch (_: ClassNotFoundException) {
            return null
        } catch (_: Exception) {
            // Every failure collapses to null, and the caller reports it as entries_error.
            return null
        }
    }
}
