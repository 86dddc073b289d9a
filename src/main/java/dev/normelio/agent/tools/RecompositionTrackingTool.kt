package dev.normelio.agent.tools

import android.app.Activity
import dev.normelio.agent.CompositionAccess
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * RecompositionTrackingTool — tracks Compose recompositions over a time window.
 *
 * IMPORTANT: This is a BEST-EFFORT tool. Compose does not ship a public
 * recomposition-counting API. We attempt two strategies:
 *
 *   1. CompositionData (preferred):
 *      Walk the composition tree, count groups by key/source info, and diff
 *      the counts against a baseline snapshot.
 *
 *   2. Recomposer fallback (when CompositionData is unavailable):
 *      Record the parent Recomposer's change count as a single aggregate entry.
 *
 * The result notes which strategy was detected.
 */
object RecompositionTrackingTool {

    /**
     * One session at a time: set by startTracking and cleared only by a getResults call made after
     * the window has elapsed, or when starting fails.
     */
    private val isTracking = AtomicBoolean(false)
    private val trackingStartTime = AtomicLong(0L)
    private val baselineCounts = ConcurrentHashMap<String, Int>()
    private val currentCounts = ConcurrentHashMap<String, Int>()
    private var trackingDurationMs = 0L

    /**
     * Capture a baseline snapshot of composable group keys.
     * Call [getResults] afterwards to compute the diff.
     */
    fun startTracking(activity: Activity, durationMs: Long = 5000): JsonObject {
        // A second start is refused until a getResults call after the window has closed the
        // session, even if the window itself has already passed.
        if (isTracking.get()) {
            return buildJsonObject {
                put("error", "Already tracking. Call results endpoint to get current data.")
            }
        }

        return try {
            isTracking.set(true)
            trackingStartTime.set(System.currentTimeMillis())
            trackingDurationMs = durationMs
            // Both maps are emptied so that counts from an earlier session cannot leak into this
            // baseline.
            baselineCounts.clear()
            currentCounts.clear()

            val rootView = activity.window?.decorView ?: return errorJson("No root view")

            for (ref in CompositionAccess.allCompositions(rootView)) {
                snapshotCompositionCounts(ref.composition, baselineCounts)
            }

            buildJsonObject {
                put("status", "tracking_started")
                put("duration_ms", durationMs)
                put("baseline_composables", baselineCounts.size)
                put("strategy", detectStrategy())
            }
        } catch (e: Exception) {
            isTracking.set(false)
            errorJson("Failed to start tracking: ${e.message}")
        }
    }

    /**
     * Get tracking results; reports "in_progress" until the duration has elapsed.
     * Call this periodically or once at the end of the tracking window.
     */
    fun getResults(activity: Activity): JsonObject {
        if (!isTracking.get()) {
            return errorJson("No active tracking session. Call start first.")
        }

        val elapsed = System.currentTimeMillis() - trackingStartTime.get()
        // A duration of zero or less makes the first getResults call complete the session.
        val isComplete = elapsed >= trackingDurationMs

        return try {
            val rootView = activity.window?.decorView ?: return errorJson("No root view")

            // Snapshot current state
            currentCounts.clear()
            for (ref in CompositionAccess.allCompositions(rootView)) {
                snapshotCompositionCounts(ref.composition, currentCounts)
            }

            // Diff: find composables whose group count grew (approximated by key frequency)
            val recompositions = mutableListOf<JsonObject>()
            // The union of keys lets labels that exist only now appear with a base of 0. Labels
            // that vanished get a negative delta and are dropped below.
            val allKeys = (baselineCounts.keys + currentCounts.keys).distinct()

            for (key in allKeys) {
                val base = baselineCounts[key] ?: 0
                val curr = currentCounts[key] ?: 0
                val delta = curr - base

                // Only growth is reported. The delta is the change in how many groups share a
                // label, not a count of recomposition events. For example, three list items with
                // the same source info growing to five gives 2.
                if (delta > 0) {
                    recompositions.add(buildJsonObject {
                        put("composable", key)
                        put("recomposition_count", delta)
                        // Example: a delta of 12 over 4000 ms gives "3.0". The rate is emitted as
                        // a string, and as "0" when no time has elapsed.
                        put("rate_per_second", if (elapsed > 0) "%.1f".format(delta / (elapsed / 1000.0)) else "0")
                    })
                }
            }

            // Sort by count descending
            val sorted = recompositions.sortedByDescending { it["recomposition_count"].toString().toIntOrNull() ?: 0 }

            // Earlier calls leave the session open, so repeated polls all diff against the same
            // baseline.
            if (isComplete) {
                isTracking.set(false)
            }

            buildJsonObject {
                put("status", if (isComplete) "complete" else "in_progress")
                put("elapsed_ms", elapsed)
                put("duration_ms", trackingDurationMs)
                put("strategy", detectStrategy())
                // The counts are read back from the JSON primitives, whose text form parses as the
                // integer that was put.
                put("total_recompositions", sorted.sumOf { it["recomposition_count"].toString().toIntOrNull() ?: 0 })
                put("composable_count", sorted.size)
                put("recompositions", buildJsonArray { sorted.forEach { add(it) } })

                // The hint is shown only once the window is complete, so an early empty poll does
                // not suggest the UI is stable.
                if (sorted.isEmpty() && isComplete) {
                    put("hint", "No recompositions detected. The UI may be stable, or CompositionData tracking is unavailable for this Compose version.")
                }
            }
        } catch (e: Exception) {
            errorJson("Failed to get results: ${e.message}")
        }
    }

    // ─── Internal helpers ─────────────────────────────────────────────────────

    /**
     * Snapshot the number of composition groups per "composable key" by walking
     * the CompositionData tree if available.
     */
    private fun snapshotCompositionCounts(composition: Any, target: ConcurrentHashMap<String, Int>) {
        // Strategy 1: CompositionData tree walk
        val data = getCompositionData(composition)
        // The strategy is chosen per composition, so one snapshot can mix tree counts with the
        // recomposer entry.
        if (data != null) {
            walkCompositionData(data, target)
            return
        }
        // Strategy 2: Estimate via recomposer change count (very rough)
        snapshotViaRecomposer(composition, target)
    }

    /**
     * Walk the CompositionData tree and count groups by key/source info.
     * Each group's key (and sourceInfo if available) is used as a proxy identity.
     */
    private fun walkCompositionData(data: Any, target: ConcurrentHashMap<String, Int>) {
        try {
            val getGroups = data.javaClass.getMethod("getCompositionGroups")
            val groups = getGroups.invoke(data) as? Iterable<*> ?: return
            for (group in groups) {
                if (group == null) continue
                val key = try {
                    val getKey = group.javaClass.getMethod("getKey")
                    getKey.invoke(group)?.toString()
                } catch (_: Exception) { null }

                val sourceInfo = try {
                    val getSourceInfo = group.javaClass.getMethod("getSourceInfo")
                    getSourceInfo.invoke(group) as? String
                } catch (_: Exception) { null }

                // Source info is preferred over the numeric key. Groups with neither are not
                // counted.
                val label = sourceInfo ?: key ?: "unknown"
                if (label.isNotBlank() && label != "unknown") {
                    target[label] = (target[label] ?: 0) + 1
                }

                // Recurse into child groups: walking the group counts each child, then its children
                walkCompositionData(group, target)
            }
        } catch (_: Exception) {
            // Silently ignore reflection failures
        }
    }

    /**
     * Rough snapshot via the parent Recomposer's getChangeCount().
     * This is a single aggregate number, not per-composable, but it's
     * sufficient to detect "something recomposed".
     */
    private fun snapshotViaRecomposer(composition: Any, target: ConcurrentHashMap<String, Int>) {
        try {
            // getDeclaredField looks only at the composition's own class, not its superclasses.
            val parentField = composition.javaClass.getDeclaredField("parent")
            parentField.isAccessible = true
            val parent = parentField.get(composition) ?: return
            // The parent is read only when it is a Recomposer, matched by class-name suffix. Any
            // other parent adds nothing.
            if (!parent.javaClass.name.endsWith("Recomposer")) return

            val getChangeCount = parent.javaClass.getMethod("getChangeCount")
            // A result that is not a Long counts as 0. The value is stored under one fixed key, so
            // the diff reports the change in the total.
            val count = (getChangeCount.invoke(parent) as? Long) ?: 0L
            // Record as a single synthetic entry for diffing
            target["_recomposer_total"] = count.toInt()
        } catch (_: Exception) {
            // Silently ignore
        }
    }

    private fun getCompositionData(composition: Any): Any? {
        return try {
            val m = composition.javaClass.getMethod("getCompositionData")
            m.invoke(composition)
        } catch (_: Exception) { null }
    }

    /**
     * This reports which classes are on the classpath, not which path snapshotCompositionCounts
     * actually took for each composition.
     */
    private fun detectStrategy(): String {
        return try {
            Class.forName("androidx.compose.runtime.tooling.CompositionData")
            "composition-data"
        } catch (_: Exception) {
            try {
                Class.forName("androidx.compose.runtime.Recomposer")
                "recomposer"
            } catch (_: Exception) {
                "logcat-fallback"
            }
        }
    }

    private fun errorJson(msg: String): JsonObject = buildJsonObject {
        put("error", msg)
    }
}
