package dev.normelio.agent.tools

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Enumerates ViewModels in the current Activity and extracts SavedStateHandle
 * and StateFlow values via reflection.
 */
object ViewModelStateTool {

    /**
     * Returns a JSON report of the activity's ViewModels. A non-null viewModelFilter keeps only
     * those whose simple class name contains it, ignoring case, so "cart" matches CartViewModel.
     * Failures come back as an object with an "error" key instead of being thrown.
     */
    fun inspect(activity: Activity, viewModelFilter: String? = null): JsonObject {
        return try {
            val owner = activity as? ViewModelStoreOwner
                ?: return errorJson("Activity does not implement ViewModelStoreOwner")

            val store = owner.viewModelStore
            // Access the internal map via reflection
            val mapField = store.javaClass.getDeclaredField("map")
            // The "map" field is not public, so it must be made accessible before get() reads it;
            // otherwise the exception lands in the catch below.
            mapField.isAccessible = true

            @Suppress("UNCHECKED_CAST")
            val map = mapField.get(store) as? Map<String, ViewModel>
                ?: return errorJson("Could not access ViewModelStore map")

            // An empty store returns early with a count of 0 and a hint, so this response has no
            // matched_count or viewmodels keys.
            if (map.isEmpty()) {
                return buildJsonObject {
                    put("viewmodel_count", 0)
                    put("hint", "No ViewModels found in the current Activity's ViewModelStore.")
                }
            }

            val viewModels = buildJsonArray {
                for ((key, vm) in map) {
                    val vmClassName = vm.javaClass.simpleName
                    // A filter that matches nothing yields an empty array, while viewmodel_count
                    // still reports the whole store.
                    if (viewModelFilter != null && !vmClassName.contains(viewModelFilter, ignoreCase = true)) {
                        continue
                    }

                    add(buildJsonObject {
                        put("key", key)
                        put("class", vmClassName)
                        put("full_class", vm.javaClass.name)

                        // Try to extract SavedStateHandle contents
                        val savedState = extractSavedStateHandle(vm)
                        // saved_state_handle is left out when no handle is found or it cannot be
                        // read, whereas state_flows is always present, even as an empty array.
                        if (savedState != null) {
                            put("saved_state_handle", savedState)
                        }

                        // Try to extract StateFlow values
                        put("state_flows", extractStateFlows(vm))
                    })
                }
            }

            buildJsonObject {
                // viewmodel_count counts the store before filtering; matched_count counts what
                // passed. For example, 3 stored and one matching "login" gives 3 and 1.
                put("viewmodel_count", map.size)
                if (viewModelFilter != null) {
                    put("filter", viewModelFilter)
                }
                put("matched_count", viewModels.size)
                put("viewmodels", viewModels)
            }
        } catch (e: Exception) {
            errorJson("ViewModel inspection failed: ${e.message}")
        }
    }

    /**
     * Searches only the class's own fields and then its direct superclass's fields. It reads the
     * first non-null field whose type name contains "SavedStateHandle", and returns null when none
     * qualifies or anything throws.
     */
    private fun extractSavedStateHandle(vm: ViewModel): JsonObject? {
        return try {
            // SavedStateHandle is typically a field in the ViewModel or its direct superclass
            val fields = vm.javaClass.declaredFields + vm.javaClass.superclass?.declaredFields.orEmpty()
            for (field in fields) {
                if (field.type.name.contains("SavedStateHandle")) {
                    field.isAccessible = true
                    // A null field, or a keys() result that is not a Set, moves the search on to
                    // the next field.
                    val handle = field.get(vm) ?: continue

                    // Read the handle's contents through its keys() and get() methods
                    val keysMethod = handle.javaClass.getMethod("keys")
                    @Suppress("UNCHECKED_CAST")
                    val keys = keysMethod.invoke(handle) as? Set<String> ?: continue

                    val getMethod = handle.javaClass.getMethod("get", String::class.java)

                    return buildJsonObject {
                        put("field_name", field.name)
                        put("key_count", keys.size)
                        put("entries", buildJsonArray {
                            for (key in keys) {
                                // A key whose lookup throws is still listed, with value and type
                                // both "null", so key_count matches the number of entries.
                                val value = try { getMethod.invoke(handle, key) } catch (_: Exception) { null }
                                add(buildJsonObject {
                                    put("key", key)
                                    put("value", formatValue(value))
                                    put("type", value?.javaClass?.simpleName ?: "null")
                                })
                            }
                        })
                    }
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Scans only fields declared on the ViewModel's own class. If reflection fails, the scan stops
     * but keeps the entries already added.
     */
    private fun extractStateFlows(vm: ViewModel): JsonArray {
        return buildJsonArray {
            try {
                val allFields = vm.javaClass.declaredFields

                for (field in allFields) {
                    field.isAccessible = true
                    val value = try { field.get(vm) } catch (_: Exception) { continue }

                    val typeName = field.type.name
                    // Matching is by substring, so MutableStateFlow also counts; the interface
                    // check sees only interfaces the runtime class implements directly.
                    val isStateFlow = typeName.contains("StateFlow") ||
                        value?.javaClass?.name?.contains("StateFlow") == true ||
                        value?.javaClass?.interfaces?.any { iface ->
                            iface.name.contains("StateFlow")
                        } == true

                    if (isStateFlow) {
                        // A null field or a missing public getValue leaves stateValue null, which
                        // is reported as value "null" and value_type "null".
                        val stateValue = try {
                            // StateFlow has a .value property; its implementing classes are
                            // private, so the getter is made accessible before it is called.
                            val getValue = value?.javaClass?.getMethod("getValue")?.apply { isAccessible = true }
                            getValue?.invoke(value)
                        } catch (_: Exception) { null }

                        add(buildJsonObject {
                            put("field", field.name)
                            put("type", value?.javaClass?.simpleName ?: typeName)
                            put("value", formatValue(stateValue))
                            put("value_type", stateValue?.javaClass?.simpleName ?: "null")
                        })
                    }
                }
            } catch (_: Exception) {
                // Reflection failed
            }
        }
    }

    /**
     * Builds a short display string: strings are quoted, numbers, booleans and enums print as-is,
     * and collections show only their size, so a three-item list becomes "List(3)". Any other
     * object shows its simple class name and its hash code in hex.
     */
    private fun formatValue(value: Any?): String = when (value) {
        null -> "null"
        is String -> "\"$value\""
        is Number, is Boolean -> value.toString()
        is List<*> -> "List(${value.size})"
        is Map<*, *> -> "Map(${value.size})"
        is Set<*> -> "Set(${value.size})"
        is Enum<*> -> value.name
        else -> "${value.javaClass.simpleName}@${Integer.toHexString(value.hashCode())}"
    }

    private fun errorJson(msg: String) = buildJsonObject { put("error", msg) }
}
