/*
 * Builds a JSON report of an app's SharedPreferences for inspection. inspect checks for the
 * shared_prefs directory and lists its XML files, optionally narrowing them by a file-name
 * substring. It then opens each file through the Context and optionally narrows its entries by a
 * key substring. Each entry is emitted with a masked or formatted value and a type label. The
 * helper functions are stateless, and the only shared state is the fixed pattern list.
 */
package dev.normelio.agent.tools

import android.content.Context
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Inspects SharedPreferences files and their key-value pairs.
 *
 * Lists the XML preference files in the app's `shared_prefs/` directory and
 * reads each one through Context.getSharedPreferences(). Values whose keys
 * match one of the sensitive key patterns are masked.
 */
object SharedPreferencesTool {

    /**
     * Patterns are matched as substrings of the lowercased key, so "key" alone already covers
     * "api_key" and "apikey", and a key like "monkey_count" is also redacted.
     */
    private val sensitiveKeyPatterns = listOf(
        "token", "password", "secret", "key", "credential", "auth",
        "session", "cookie", "api_key", "apikey",
    )

    fun inspect(context: Context, file: String? = null, key: String? = null): JsonObject {
        // Get the shared_prefs directory via filesystem
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")

        // Both early returns carry exists and shared_prefs_dir, so callers tell a missing
        // directory apart from an empty one by exists together with file_count.
        if (!prefsDir.exists() || !prefsDir.isDirectory) {
            return buildJsonObject {
                put("exists", false)
                put("shared_prefs_dir", prefsDir.absolutePath)
                put("hint", "No shared_prefs directory found. The app may not use SharedPreferences.")
            }
        }

        // listFiles returns null on an I/O error, which is treated the same as an empty directory.
        val xmlFiles = prefsDir.listFiles { f -> f.extension == "xml" }?.toList() ?: emptyList()

        if (xmlFiles.isEmpty()) {
            return buildJsonObject {
                put("exists", true)
                put("shared_prefs_dir", prefsDir.absolutePath)
                put("file_count", 0)
                put("hint", "shared_prefs directory exists but contains no XML files.")
            }
        }

        // Determine which files to read
        val targetFiles = if (file != null) {
            // The match is a case-insensitive substring of the base name: file "user" selects both
            // user.xml and user_cache.xml. No match yields an empty files array.
            xmlFiles.filter { it.nameWithoutExtension.contains(file, ignoreCase = true) }
        } else {
            xmlFiles
        }

        val filesArray = buildJsonArray {
            for (xmlFile in targetFiles) {
                val prefsName = xmlFile.nameWithoutExtension
                val prefs = try {
                    // The base name without ".xml" is passed, which is the name under which the
                    // preferences file is stored.
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                } catch (e: Exception) {
                    // Report files that can't be opened with an error entry
                    add(buildJsonObject {
                        put("name", prefsName)
                        put("error", "Could not read: ${e.message}")
                    })
                    // Skips reading entries for this file, so the error object is its only record.
                    continue
                }
                val allEntries = prefs.all

                val entries = if (key != null) {
                    // Same case-insensitive substring rule as the file filter, and entry_count
                    // below reports the filtered count.
                    allEntries.filter { it.key.contains(key, ignoreCase = true) }
                } else {
                    allEntries
                }

                add(buildJsonObject {
                    put("name", prefsName)
                    // Size of the whole file on disk, unaffected by the key filter.
                    put("size_bytes", xmlFile.length())
                    put("entry_count", entries.size)
                    put("entries", buildJsonArray {
                        for ((k, v) in entries) {
                            add(buildJsonObject {
                                put("key", k)
                                put("value", maskIfSensitive(k, v))
                                put("type", classifyType(v))
                            })
                        }
                    })
                })
            }
        }

        return buildJsonObject {
            put("exists", true)
            put("shared_prefs_dir", prefsDir.absolutePath)
            // Counts every XML file in the directory, not only those kept by the file filter.
            put("file_count", xmlFiles.size)
            if (file != null) put("filter_file", file)
            if (key != null) put("filter_key", key)
            put("files", filesArray)
        }
    }

    /**
     * If the key looks sensitive, return a redacted placeholder.
     * Otherwise return the formatted value.
     */
    private fun maskIfSensitive(key: String, value: Any?): String {
        val keyLower = key.lowercase()
        // For example, "AuthToken" lowercases to "authtoken", which contains "auth", so its value
        // is redacted.
        val isSensitive = sensitiveKeyPatterns.any { keyLower.contains(it) }
        return if (isSensitive) {
            "****REDACTED****"
        } else {
            formatValue(value)
        }
    }

    private fun formatValue(value: Any?): String = when (value) {
        null -> "null"
        is String -> value
        is Set<*> -> value.joinToString(", ") { it.toString() }
        else -> value.toString()
    }

    private fun classifyType(value: Any?): String = when (value) {
        null -> "null"
        is String -> "String"
        is Int -> "Int"
        is Long -> "Long"
        is Float -> "Float"
        is Boolean -> "Boolean"
        is Set<*> -> "StringSet"
        else -> value::class.java.simpleName
    }
}
