/*
 * Reports on running coroutines as JSON, preferring kotlinx.coroutines DebugProbes reached by
 * reflection and otherwise listing threads whose names look dispatcher-related. inspect calls
 * tryDebugProbes first and falls back to inspectCoroutineThreads only when that returns null. It
 * returns null only when the DebugProbes class cannot be loaded. Both paths return an object whose
 * source key names the path that produced it.
 */
package dev.normelio.agent.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Tool: [CoroutineTool]
 *
 * Introspects active Kotlin coroutines via kotlinx.coroutines.debug.DebugProbes
 * when the debug library is present.
 * Falls back to thread introspection when absent.
 */
object CoroutineTool {

    /**
     * A DebugProbes failure other than a missing class returns its error object here and never
     * reaches the thread fallback.
     */
    fun inspect(): JsonObject {
        // Try DebugProbes first (official API)
        val debugProbesResult = tryDebugProbes()
        if (debugProbesResult != null) return debugProbesResult

        // Fallback: thread-based coroutine dispatcher inspection
        return inspectCoroutineThreads()
    }

    private fun tryDebugProbes(): JsonObject? {
        return try {
            val debugProbesClass = Class.forName("kotlinx.coroutines.debug.DebugProbes")
            // DebugProbes is a Kotlin object, so its methods are invoked on the INSTANCE singleton
            // read from the static field.
            val instance = debugProbesClass.getField("INSTANCE").get(null)

            // Install
            val installMethod = debugProbesClass.getMethod("install")
            // install is called on every inspect, before either dump call.
            installMethod.invoke(instance)

            // Get dump
            val dumpBytes = ByteArrayOutputStream()
            val dumpStream = PrintStream(dumpBytes)
            val dumpMethod = debugProbesClass.getMethod("dumpCoroutines", PrintStream::class.java)
            dumpMethod.invoke(instance, dumpStream)
            // Flush so all text written through dumpStream has reached dumpBytes before it is read.
            dumpStream.flush()
            val dump = dumpBytes.toString()

            // Get structured info
            val getInfoMethod = debugProbesClass.getMethod("dumpCoroutinesInfo")
            // A return value that is not a List makes this cast throw, and the generic error
            // branch reports it.
            val infoList = getInfoMethod.invoke(instance) as List<*>

            // Null entries are skipped here but still counted in total_coroutines, so the two
            // figures can differ.
            val coroutines = buildJsonArray {
                infoList.forEach { info ->
                    if (info != null) {
                        val infoClass = info.javaClass
                        // Each entry's name is its toString text and its state is the getState
                        // result. Either one falls back to a placeholder if the reflective call
                        // fails or returns null.
                        val name = try {
                            val toStringMethod = infoClass.getMethod("toString")
                            toStringMethod.invoke(info)?.toString() ?: "unknown"
                        } catch (_: Exception) { "unknown" }

                        val state = try {
                            val getState = infoClass.getMethod("getState")
                            getState.invoke(info)?.toString() ?: "UNKNOWN"
                        } catch (_: Exception) { "UNKNOWN" }

                        add(buildJsonObject {
                            put("name", name)
                            put("state", state)
                        })
                    }
                }
            }

            buildJsonObject {
                put("source", "DebugProbes")
                put("total_coroutines", infoList.size)
                put("coroutines", coroutines)
                // Only the first 4000 characters of the text dump are kept.
                put("raw_dump", dump.take(4000))
            }
        } catch (e: ClassNotFoundException) {
            null // DebugProbes not available → use fallback
        } catch (e: Exception) {
            buildJsonObject {
                put("source", "DebugProbes")
                put("error", "DebugProbes found but failed: ${e.message}")
            }
        }
    }

    private fun inspectCoroutineThreads(): JsonObject {
        // Takes a snapshot of every live thread with its stack. total_threads counts all of them,
        // while the filter keeps those whose name contains any listed fragment, ignoring case.
        val threads = Thread.getAllStackTraces()
        val coroutineThreads = threads.filter { (thread, _) ->
            val name = thread.name
            name.contains("DefaultDispatcher", ignoreCase = true) ||
            name.contains("kotlinx.coroutines", ignoreCase = true) ||
            name.contains("Dispatchers.IO", ignoreCase = true) ||
            name.contains("Dispatchers.Main", ignoreCase = true) ||
            name.contains("Dispatchers.Default", ignoreCase = true) ||
            name.contains("coroutine", ignoreCase = true) ||
            name.contains("CommonPool", ignoreCase = true)
        }

        val threadList = buildJsonArray {
            coroutineThreads.forEach { (thread, stack) ->
                add(buildJsonObject {
                    put("name", thread.name)
                    put("state", thread.state.name)
                    put("is_daemon", thread.isDaemon)
                    put("priority", thread.priority)
                    put("stack_depth", stack.size)
                    if (stack.isNotEmpty()) {
                        // The first element is the frame currently executing, the most recent call
                        // on that thread's stack.
                        put("top_frame", stack.first().toString())
                    }
                })
            }
        }

        return buildJsonObject {
            put("source", "Thread.getAllStackTraces (fallback)")
            put("note", "Add kotlinx-coroutines-debug dependency for detailed coroutine info")
            put("total_threads", threads.size)
            put("coroutine_related_threads", coroutineThreads.size)
            put("threads", threadList)
        }
    }
}
