/*
 * Reads snapshot State values out of live Compose compositions by reflection and reports them as
 * JSON. inspect finds the compositions under the activity's decor view through CompositionAccess,
 * then runs extractStatesFromComposition on each one. That method walks the slot array in order,
 * keeps the last lambda-like slot as the group name, and records every state-like slot that passes
 * the optional name filter. Helper methods classify each state by its class name and read its
 * value through a reflective getValue call. Failures come back as JSON objects with an error key
 * instead of as thrown exceptions.
 */
package dev.normelio.agent.tools

import android.app.Activity
import dev.normelio.agent.CompositionAccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tool: [ComposeStateTool]
 *
 * Inspects the live Compose runtime state — reads State<T> values directly from
 * the SlotTable of every active composition reachable via [CompositionAccess].
 */
object ComposeStateTool {

    /**
     * Returns an error object when there is no decor view, when there are no compositions, or when
     * an exception escapes. Otherwise it returns a summary whose state_count equals the length of
     * the states array. A null composableName reports every state and shows the filter as "*".
     */
    fun inspect(activity: Activity, composableName: String? = null): JsonObject {
        return try {
            val root = activity.window?.decorView
                ?: return errorJson("No root view")

            val compositions = CompositionAccess.allCompositions(root)
            if (compositions.isEmpty()) {
                return errorJson("No Compose compositions found")
            }

            val allStates = mutableListOf<JsonObject>()
            val composeVer = detectComposeVersion()
            var subcompositionCount = 0

            for (ref in compositions) {
                // Compositions not marked isRoot count as subcompositions, so three compositions
                // with one root give a count of two.
                if (!ref.isRoot) subcompositionCount++
                allStates.addAll(extractStatesFromComposition(ref, composableName))
            }

            buildJsonObject {
                put("compose_version", composeVer)
                put("filter", composableName ?: "*")
                put("composition_count", compositions.size)
                put("subcomposition_count", subcompositionCount)
                put("state_count", allStates.size)
                put("states", buildJsonArray { allStates.forEach { add(it) } })
                if (allStates.isEmpty()) {
                    put("hint", "No State objects found. " +
                        "Ensure the composable is currently composed and uses " +
                        "remember { mutableStateOf(...) }.")
                }
            }
        } catch (e: Exception) {
            errorJson("Compose state inspection failed: ${e.message}")
        }
    }

    /**
     * Returns an empty list when the slot table or its slot array cannot be obtained. On a
     * reflection error it keeps the states already collected and appends one error entry.
     */
    private fun extractStatesFromComposition(
        ref: CompositionAccess.CompositionRef,
        composableFilter: String?,
    ): List<JsonObject> {
        val states = mutableListOf<JsonObject>()
        return try {
            val slotTable = CompositionAccess.slotTableOf(ref.composition) ?: return states
            val slots = CompositionAccess.slotsOf(slotTable) ?: return states

            // This starts empty, so with a non-null filter any state found before the first
            // lambda-like slot is skipped.
            var currentGroupName = ""
            for (slot in slots) {
                if (slot == null) continue
                val slotClass = slot.javaClass.name

                // Track the currently-active recomposition scope/group so each
                // recorded state can be attributed to whatever composable hosted it.
                if (slotClass.contains("ComposableLambda") || slotClass.contains("Function")) {
                    currentGroupName = slot.toString()
                    continue
                }

                if (isStateObject(slot)) {
                    // Matching is a case-insensitive substring test, so the filter "card" matches
                    // a group string containing "ProfileCard".
                    if (composableFilter == null || currentGroupName.contains(composableFilter, ignoreCase = true)) {
                        val value = readStateValue(slot)
                        states.add(buildJsonObject {
                            put("type", classifyStateType(slot))
                            put("value", value)
                            put("value_type", getValueType(slot))
                            if (currentGroupName.isNotBlank()) {
                                put("composable_hint", currentGroupName.take(100))
                            }
                            put("composition", ref.id)
                            put("is_subcomposition", !ref.isRoot)
                        })
                    }
                }
            }
            states
        } catch (e: Exception) {
            states.add(buildJsonObject {
                put("error", "SlotTable reflection failed: ${e.message}")
                put("hint", "This Compose version may use a different internal structure")
            })
            states
        }
    }

    /**
     * Matches by name only: any of the listed class-name fragments, or any directly implemented
     * interface whose name contains "State".
     */
    private fun isStateObject(obj: Any): Boolean {
        val className = obj.javaClass.name
        return className.contains("SnapshotMutableState") ||
               className.contains("MutableState") ||
               className.contains("DerivedState") ||
               className.contains("SnapshotState") ||
               obj.javaClass.interfaces.any { it.name.contains("State") }
    }

    /**
     * Checks run in order, so a name containing both DerivedState and MutableState is reported as
     * derivedStateOf. Anything unmatched becomes State<*>.
     */
    private fun classifyStateType(obj: Any): String {
        val name = obj.javaClass.name
        return when {
            name.contains("DerivedState") -> "derivedStateOf"
            name.contains("SnapshotMutableState") -> "mutableStateOf"
            name.contains("MutableState") -> "mutableStateOf"
            name.contains("AnimationState") -> "animationState"
            else -> "State<*>"
        }
    }

    /**
     * Strings are quoted, numbers and booleans are printed as they are, and collections are
     * reduced to their size, such as List(3). Other objects appear as their simple class name plus
     * a hex hash code. Any reflection failure yields <unreadable>.
     */
    private fun readStateValue(state: Any): String {
        return try {
            val value = state.javaClass.getMethod("getValue").invoke(state)
            when (value) {
                null -> "null"
                is String -> "\"$value\""
                is Number, is Boolean -> value.toString()
                is List<*> -> "List(${value.size})"
                is Map<*, *> -> "Map(${value.size})"
                is Set<*> -> "Set(${value.size})"
                else -> "${value.javaClass.simpleName}@${Integer.toHexString(value.hashCode())}"
            }
        } catch (e: Exception) {
            "<unreadable>"
        }
    }

    /**
     * Calls getValue again separately, so each recorded entry reads its state twice. A null value
     * reports "null" and a failure reports "unknown".
     */
    private fun getValueType(state: Any): String {
        return try {
            val value = state.javaClass.getMethod("getValue").invoke(state)
            value?.javaClass?.simpleName ?: "null"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Reads the static version field reflectively; a missing class or field, or a value that is
     * not an Int, gives "unknown".
     */
    private fun detectComposeVersion(): String {
        return try {
            val cls = Class.forName("androidx.compose.runtime.ComposeVersion")
            val f = cls.getDeclaredField("version")
            (f.get(null) as? Int)?.toString() ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    private fun errorJson(msg: String) = buildJsonObject { put("error", msg) }
}
