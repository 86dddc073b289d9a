/*
 * Finds an activity's NavController and turns its current destination, back stack and navigation
 * graph into JSON. inspect locates the controller through findNavController, which checks hosted
 * fragments before a depth-first search of the view tree, and returns an error object when none is
 * found. Each section is built under its own guard, so a failure reading the back stack or graph
 * yields an empty array or a missing key instead of aborting the report. Nested graphs are
 * serialized recursively.
 */
package dev.normelio.agent.tools

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavDeepLink
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Navigation tool: inspects the AndroidX Navigation component state.
 *
 * If NavController is found, reports:
 * - Current destination (route, id, label, deep links)
 * - Back stack
 * - Full navigation graph (all destinations, including nested graphs)
 */
object NavigationTool {

    /**
     * Inspect navigation state for the given activity.
     */
    fun inspect(activity: Activity): JsonObject {
        val navController = findNavController(activity)

        if (navController == null) {
            return buildJsonObject {
                put("error", "Navigation library not detected or no NavController active")
                put("hint", "Ensure the app uses Jetpack Navigation (androidx.navigation)")
            }
        }

        val currentDestination = navController.currentDestination
        val backStack = try {
            buildJsonArray {
                navController.currentBackStack.value.forEach { entry ->
                    add(buildJsonObject {
                        // Destinations without a route fall back to their label; if both are
                        // absent the value is written as JSON null.
                        put("route", entry.destination.route ?: entry.destination.label?.toString())
                        put("id", entry.destination.id)
                        val args = entry.arguments
                        if (args != null && !args.isEmpty) {
                            put("arguments", buildJsonObject {
                                // Argument values are stringified, and a key mapped to null
                                // becomes the string "null".
                                args.keySet().forEach { key ->
                                    put(key, args.get(key)?.toString() ?: "null")
                                }
                            })
                        }
                    })
                }
            }
        } catch (_: Exception) {
            // Any exception while reading the stack yields an empty array, so back_stack_depth
            // then reports 0.
            buildJsonArray {}
        }
        val graph = try {
            serializeGraph(navController.graph)
        } catch (_: Exception) {
            // NavController.graph throws when no graph is set; the null here leaves the graph key
            // out.
            null
        }

        return buildJsonObject {
            // Current destination
            if (currentDestination != null) {
                put("current_destination", serializeDestination(currentDestination))
            }

            // Back stack
            put("back_stack_depth", backStack.size)
            put("back_stack", backStack)

            // Full graph
            if (graph != null) {
                put("graph", graph)
            }
        }
    }

    private fun serializeDestination(dest: NavDestination): JsonObject {
        return buildJsonObject {
            put("route", dest.route ?: dest.label?.toString())
            put("id", dest.id)
            put("label", dest.label?.toString())

            // Deep links
            val deepLinks = try {
                // Deep links are read by reflection from the private field; a missing field,
                // denied access or an element that is not a NavDeepLink throws, and the catch
                // leaves deep links out.
                val deepLinksField = NavDestination::class.java.getDeclaredField("deepLinks")
                deepLinksField.isAccessible = true
                (deepLinksField.get(dest) as? List<*>)?.map { link -> (link as NavDeepLink).uriPattern }
            } catch (_: Exception) {
                null
            }
            if (!deepLinks.isNullOrEmpty()) {
                put("deep_links", buildJsonArray {
                    deepLinks.forEach { link ->
                        add(JsonPrimitive(link))
                    }
                })
            }
        }
    }

    private fun serializeGraph(graph: NavGraph): JsonObject {
        return buildJsonObject {
            put("route", graph.route ?: graph.label?.toString())
            // The start destination id is resolved to a node only to report its route; no matching
            // node gives null.
            put("start_destination_route", graph.findNode(graph.startDestinationId)?.route)

            put("destinations", buildJsonArray {
                // Child NavGraphs recurse into serializeGraph, so the output mirrors the graph's
                // nesting.
                for (dest in graph.iterator().asSequence()) {
                    if (dest is NavGraph) {
                        add(serializeGraph(dest))
                    } else {
                        add(serializeDestination(dest))
                    }
                }
            })
        }
    }

    private fun findNavController(activity: Activity): NavController? {
        // Strategy 1: Look for NavHostFragment in the associated FragmentActivity's fragment manager
        try {
            if (activity is FragmentActivity) {
                // Only top-level fragments are checked and the first NavHostFragment wins; a host
                // nested inside another fragment is left to the view search below.
                for (fragment in activity.supportFragmentManager.fragments) {
                    if (fragment is NavHostFragment) {
                        return fragment.navController
                    }
                }
            }
        } catch (_: Exception) {}

        // Strategy 2: Look in the view hierarchy via Navigation.findNavController()
        try {
            val rootView = activity.window?.decorView
            if (rootView != null) {
                // The view search result is returned as is, so a null here ends the lookup.
                return findNavControllerInViewHierarchy(rootView)
            }
        } catch (_: Exception) {}

        return null
    }

    private fun findNavControllerInViewHierarchy(view: View): NavController? {
        try {
            // getTag can throw for keys that are not application resource ids; the catch absorbs
            // that.
            val tag = view.getTag(view.id)
            if (tag is NavController) return tag
        } catch (_: Exception) {}

        try {
            // Throws IllegalStateException when neither this view nor its parents carry a
            // controller; the catch moves on to the children.
            return Navigation.findNavController(view)
        } catch (_: Exception) {}

        if (view is ViewGroup) {
            // Depth-first in child index order; the first non-null result ends the search.
            for (i in 0 until view.childCount) {
                val result = findNavControllerInViewHierarchy(view.getChildAt(i))
                if (result != null) return result
            }
        }

        return null
    }
}
