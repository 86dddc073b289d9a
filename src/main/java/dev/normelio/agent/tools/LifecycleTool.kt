/*
 * Records the lifecycle state of each Activity in the application and reports it as JSON. register
 * installs callbacks that send every transition through updateState into a shared concurrent map
 * keyed by identity hash code, and inspect reads that map to build a snapshot. register must run
 * before activities are created, otherwise earlier activities only appear after their next
 * callback. The resume callback also publishes the activity to AgentServer as the current one.
 */
package dev.normelio.agent.tools

import android.app.Activity
import android.app.Application
import android.os.Bundle
import dev.normelio.agent.server.AgentServer
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lifecycle tool: tracks Activity lifecycle states and the back stack.
 *
 * Registers ActivityLifecycleCallbacks to capture state transitions.
 */
object LifecycleTool {

    /**
     * Written by the lifecycle callbacks while inspect may read it, hence the concurrent map; keys
     * are System.identityHashCode of the activity instance.
     */
    private val activities = ConcurrentHashMap<Int, ActivityState>()

    private data class ActivityState(
        val className: String,
        val state: String,
        val createdAt: Long,
        val lastStateChange: Long,
        val isFinishing: Boolean
    )

    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                updateState(activity, "CREATED", restoredFromSavedState = savedInstanceState != null)
            }

            override fun onActivityStarted(activity: Activity) {
                updateState(activity, "STARTED")
            }

            override fun onActivityResumed(activity: Activity) {
                updateState(activity, "RESUMED")
                // Held weakly so the server's reference does not keep a finished activity from
                // being garbage collected.
                AgentServer.currentActivity = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                updateState(activity, "PAUSED")
            }

            override fun onActivityStopped(activity: Activity) {
                updateState(activity, "STOPPED")
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // DESTROYED is written and the entry is then removed straight away, so destroyed
                // activities drop out of later snapshots.
                updateState(activity, "DESTROYED")
                activities.remove(System.identityHashCode(activity))
            }
        })
    }

    private fun updateState(activity: Activity, state: String, restoredFromSavedState: Boolean = false) {
        val key = System.identityHashCode(activity)
        // createdAt is carried over from an existing entry, so only the first callback seen for an
        // activity stamps it; isFinishing is re-read on every transition.
        activities[key] = ActivityState(
            className = activity::class.java.simpleName,
            state = state,
            createdAt = activities[key]?.createdAt ?: System.currentTimeMillis(),
            lastStateChange = System.currentTimeMillis(),
            isFinishing = activity.isFinishing
        )
    }

    fun inspect(): JsonObject {
        val activityList = buildJsonArray {
            activities.values.forEach { state ->
                add(buildJsonObject {
                    put("class", state.className)
                    put("state", state.state)
                    put("is_finishing", state.isFinishing)
                    // Ages are computed at read time: an entry created at 1000 ms and read at 4500
                    // ms reports alive_ms 3500.
                    put("alive_ms", System.currentTimeMillis() - state.createdAt)
                    put("last_state_change_ms", System.currentTimeMillis() - state.lastStateChange)
                })
            }
        }

        val resumed = activities.values.filter { it.state == "RESUMED" }
        val backStack = activities.values.filter { it.state != "DESTROYED" }

        return buildJsonObject {
            put("total_activities", activities.size)
            put("resumed_count", resumed.size)
            put("back_stack_depth", backStack.size)

            // Map iteration order is unspecified, so with several RESUMED entries the reported
            // current activity may be any one of them.
            if (resumed.isNotEmpty()) {
                put("current_activity", resumed.first().className)
            }

            put("activities", activityList)
        }
    }
}
