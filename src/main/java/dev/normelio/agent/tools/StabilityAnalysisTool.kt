package dev.normelio.agent.tools

import android.app.Activity
import dev.normelio.agent.CompositionAccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.lang.reflect.Modifier

/**
 * Analyzes composable parameter stability to detect unnecessary recompositions.
 *
 * A composable is "skippable" if all its parameters are stable. When the Compose
 * compiler can't determine stability (e.g., mutable collections, lambdas that
 * capture mutable state), the composable recomposes every time its parent does —
 * even if the inputs haven't changed.
 *
 * This tool inspects the runtime types of composable parameters and classifies
 * each as: stable, likely-stable, unstable, or unknown.
 */
object StabilityAnalysisTool {

    // Types known to be stable (Compose compiler treats as stable)
    private val KNOWN_STABLE_TYPES = setOf(
        "kotlin.String", "java.lang.String",
        "kotlin.Int", "java.lang.Integer",
        "kotlin.Long", "java.lang.Long",
        "kotlin.Float", "java.lang.Float",
        "kotlin.Double", "java.lang.Double",
        "kotlin.Boolean", "java.lang.Boolean",
        "kotlin.Byte", "java.lang.Byte",
        "kotlin.Short", "java.lang.Short",
        "kotlin.Char", "java.lang.Character",
        "kotlin.Unit", "java.lang.Void",
        "kotlin.Nothing",
        "androidx.compose.ui.Modifier",
        "androidx.compose.ui.graphics.Color",
        "androidx.compose.ui.unit.Dp",
        "androidx.compose.ui.unit.TextUnit",
        "androidx.compose.ui.unit.DpOffset",
        "androidx.compose.ui.unit.IntOffset",
        "androidx.compose.ui.unit.IntSize",
        "androidx.compose.ui.text.TextStyle",
        "androidx.compose.ui.text.font.FontWeight",
        "androidx.compose.foundation.shape.RoundedCornerShape",
    )

    // Types that are definitely unstable
    private val UNSTABLE_COLLECTION_TYPES = setOf(
        "java.util.List", "java.util.ArrayList", "java.util.LinkedList",
        "java.util.Map", "java.util.HashMap", "java.util.LinkedHashMap",
        "java.util.Set", "java.util.HashSet", "java.util.LinkedHashSet",
        "java.util.Collection",
    )

    // Stable-safe collection type patterns (kotlinx.collections.immutable prefix-matched)
    private val STABLE_COLLECTION_TYPES = setOf(
        "kotlinx.collections.immutable.ImmutableList",
        "kotlinx.collections.immutable.PersistentList",
        "kotlinx.collections.immutable.ImmutableMap",
        "kotlinx.collections.immutable.PersistentMap",
        "kotlinx.collections.immutable.ImmutableSet",
        "kotlinx.collections.immutable.PersistentSet",
    )

    fun analyze(activity: Activity, composableName: String? = null): JsonObject {
        return try {
            val rootView = activity.window?.decorView
                ?: return errorJson("No root view")

            val compositions = CompositionAccess.allCompositions(rootView)
            // No compositions is reported as an error, not as an empty analysis.
            if (compositions.isEmpty()) {
                return errorJson("No Compose compositions found")
            }

            val results = mutableListOf<JsonObject>()

            for (ref in compositions) {
                analyzeComposition(ref, composableName, results)
            }

            buildJsonObject {
                put("source", "runtime-reflection")
                // "*" is reported when no filter is given.
                put("filter", composableName ?: "*")
                put("composition_count", compositions.size)
                put("analyzed_count", results.size)
                put("analyses", buildJsonArray { results.forEach { add(it) } })
                if (results.isEmpty()) {
                    put("hint", "No composable parameter types found via runtime reflection. " +
                        "The MCP tool will also check compiler metrics (static analysis) which is more reliable.")
                }
            }
        } catch (e: Exception) {
            // Any exception is returned as an error object, so callers always get JSON.
            errorJson("Stability analysis failed: ${e.message}")
        }
    }

    private fun analyzeComposition(
        ref: CompositionAccess.CompositionRef,
        composableFilter: String?,
        results: MutableList<JsonObject>,
    ) {
        // A failure stops the remaining slots of this composition. Results already added are kept,
        // and the other compositions are still analyzed.
        try {
            // A composition whose slot table or slots can't be reached adds nothing.
            val slotTable = CompositionAccess.slotTableOf(ref.composition) ?: return
            val slots = CompositionAccess.slotsOf(slotTable) ?: return

            for (slot in slots) {
                if (slot == null) continue
                val className = slot.javaClass.name

                // Identify composable lambdas
                if (!className.contains("ComposableLambda")) continue

                // Get composable name
                val name = extractComposableName(slot) ?: continue
                // The filter is a case-insensitive substring match on the extracted name.
                if (composableFilter != null && !name.contains(composableFilter, ignoreCase = true)) continue

                // Try to extract captured parameters via field inspection
                val params = analyzeParameterStability(slot)
                // Lambdas with no readable non-null fields are left out, so analyzed_count counts
                // only lambdas with parameters.
                if (params.isEmpty()) continue

                val unstableCount = params.count {
                    // The label is read as JSON text, so only the "unstable" label matches;
                    // "likely-stable" and "unknown" never count against skippable.
                    it["stability"]?.toString()?.contains("unstable") == true
                }

                results.add(buildJsonObject {
                    put("composable", name)
                    put("parameter_count", params.size)
                    put("unstable_count", unstableCount)
                    // Only "unstable" parameters block skippable; unknown and likely-stable ones
                    // do not.
                    put("skippable", unstableCount == 0)
                    put("parameters", buildJsonArray { params.forEach { add(it) } })
                    put("is_subcomposition", !ref.isRoot)
                })
            }
        } catch (_: Exception) {
            // Skip unanalyzable compositions
        }
    }

    private fun extractComposableName(composableLambda: Any): String? {
        return try {
            val str = composableLambda.toString()
            // Word before the first '$', else the first 50 characters
            val regex = Regex("""(\w+)\$""")
            // \w excludes '.', so a string like "a.b.Foo$1" yields "Foo". With no '$' the first 50
            // characters are used.
            regex.find(str)?.groupValues?.get(1) ?: str.take(50)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Attempts to analyze parameter stability by inspecting the captured
     * values in a ComposableLambda.
     *
     * ComposableLambda stores captured args in fields. We try to read them
     * and classify each by their runtime type.
     */
    private fun analyzeParameterStability(composableLambda: Any): List<JsonObject> {
        val params = mutableListOf<JsonObject>()

        try {
            // Inspect the declared fields for captured values
            val fields = composableLambda.javaClass.declaredFields
            for (field in fields) {
                // If this throws, the outer catch ends the scan for this lambda but keeps the
                // parameters already collected.
                field.isAccessible = true
                // Null values and unreadable fields are skipped, so they never appear as
                // parameters.
                val value = try { field.get(composableLambda) } catch (_: Exception) { null }
                if (value == null) continue

                // This is the runtime class of the captured value, not the field's declared type.
                // A field declared as List that holds an ArrayList reports ArrayList.
                val type = value.javaClass
                val stability = classifyStability(type)

                params.add(buildJsonObject {
                    put("name", field.name)
                    put("type", type.simpleName)
                    put("qualified_type", type.name)
                    put("stability", stability.label)
                    put("reason", stability.reason)
                })
            }
        } catch (_: Exception) {}

        // Returns empty if field inspection fails
        return params
    }

    data class StabilityClassification(val label: String, val reason: String)

    /** Classifies a type by its fully qualified name. */
    fun classifyType(typeName: String): StabilityClassification {
        // Check known types
        if (typeName in KNOWN_STABLE_TYPES) {
            return StabilityClassification("stable", "primitive/known-stable type")
        }
        /**
         * Immutable collection prefixes are checked before mutable ones, so a name matching both
         * is classified as stable.
         */
        if (STABLE_COLLECTION_TYPES.any { typeName.startsWith(it) }) {
            return StabilityClassification("stable", "immutable collection")
        }
        if (UNSTABLE_COLLECTION_TYPES.any { typeName.startsWith(it) }) {
            return StabilityClassification("unstable", "mutable collection — use kotlinx.collections.immutable")
        }

        // Try to class-load and use reflection
        return try {
            // Names not matched above are loaded and classified by the reflective rules. A load
            // failure gives "unknown" rather than an error.
            val clazz = Class.forName(typeName)
            classifyStability(clazz)
        } catch (_: Exception) {
            StabilityClassification("unknown", "type not available at runtime")
        }
    }

    private fun classifyStability(type: Class<*>): StabilityClassification {
        val typeName = type.name

        // Check known stable types
        if (typeName in KNOWN_STABLE_TYPES || type.isPrimitive) {
            return StabilityClassification("stable", "primitive/known-stable type")
        }

        // Enums are stable
        if (type.isEnum) {
            return StabilityClassification("stable", "enum")
        }

        // Check for @Stable or @Immutable annotations
        val annotations = type.annotations.map { it.annotationClass.qualifiedName }
        // Annotation names are matched by substring, so any annotation whose qualified name
        // contains "Stable" counts. It is checked before "Immutable", so a type carrying both
        // reports @Stable.
        if (annotations.any { it?.contains("Stable") == true }) {
            return StabilityClassification("stable", "@Stable annotation")
        }
        if (annotations.any { it?.contains("Immutable") == true }) {
            return StabilityClassification("stable", "@Immutable annotation")
        }

        // Strings are stable
        if (type == String::class.java) {
            return StabilityClassification("stable", "String")
        }

        // Lambdas/function types are unstable (they capture state); a lambda's runtime class is
        // generated, so it is matched by the Function interface it implements
        if (Function::class.java.isAssignableFrom(type)) {
            return StabilityClassification("unstable", "lambda — stability depends on captures")
        }

        // Check known unstable collections
        if (UNSTABLE_COLLECTION_TYPES.any { typeName.startsWith(it) }) {
            return StabilityClassification("unstable", "mutable collection")
        }

        // Check kotlinx.collections.immutable; runtime classes live in its implementation packages,
        // so they are matched by the interfaces they implement
        if (STABLE_COLLECTION_TYPES.any { name ->
                typeName.startsWith(name) ||
                    try { Class.forName(name, false, type.classLoader).isAssignableFrom(type) } catch (_: Exception) { false }
            }) {
            return StabilityClassification("stable", "immutable collection")
        }

        // Data classes with all-val are stable
        if (type.kotlin.isData) {
            // declaredFields covers only this class's own fields, static ones included. A data
            // class with no declared fields passes as all-final, because all() on an empty list is
            // true.
            val allVal = type.declaredFields.all { field ->
                Modifier.isFinal(field.modifiers)
            }
            return if (allVal) {
                StabilityClassification("likely-stable", "data class with all val fields — verify with compiler metrics")
            } else {
                StabilityClassification("unstable", "data class with var fields")
            }
        }

        // Types matching no rule are reported as unknown, not unstable.
        return StabilityClassification("unknown", "add @Stable/@Immutable or check compiler metrics")
    }

    private fun errorJson(msg: String) = buildJsonObject { put("error", msg) }
}
