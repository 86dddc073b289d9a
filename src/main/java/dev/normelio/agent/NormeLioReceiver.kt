package dev.normelio.agent

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.ArrayMap
import android.util.Log
import android.view.View
import java.lang.ref.WeakReference

/**
 * BroadcastReceiver that listens for the DUMP_TREE intent and dumps the
 * semantics tree of the active Activity.
 */
class NormeLioReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action != "dev.normelio.DUMP_TREE") return

        Log.d("NormeLio", "Received DUMP_TREE broadcast")

        // Find the activity's root view
        val rootView = findActivityRootView(context)
        if (rootView != null) {
            NormeLioAgent.dumpTree(rootView)
        } else {
            Log.w("NormeLio", "No active Activity found — cannot dump tree")
        }
    }

    /**
     * Try to find the active Activity and return its window decorView.
     * Approach: read the activity records held by ActivityThread.
     */
    private fun findActivityRootView(context: Context): View? {
        // ActivityThread, mActivities and the record's activity field are all reached by
        // reflection. Any failure is logged and ends in null.
        try {
            // Find the activity via ActivityThread
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentActivityThread = activityThreadClass
                .getMethod("currentActivityThread")
                .invoke(null)

            // Get the current activity from mActivities map
            val mActivitiesField = activityThreadClass.getDeclaredField("mActivities")
            mActivitiesField.isAccessible = true
            val activities = mActivitiesField.get(currentActivityThread)

            // activities is an ArrayMap<IBinder, ActivityClientRecord>
            @Suppress("UNCHECKED_CAST")
            val activityMap = activities as? ArrayMap<Any?, Any?> ?: return null

            // The first activity that is not finishing wins. ArrayMap iterates in key hash order,
            // so with several live activities the pick follows that order.
            for (record in activityMap.values) {
                // Get the Activity from the record
                val activityField = record?.javaClass?.getDeclaredField("activity")
                activityField?.isAccessible = true
                val activity = activityField?.get(record) as? Activity
                if (activity != null && !activity.isFinishing) {
                    // A null window also yields null, which onReceive reports as no active
                    // Activity.
                    return activity.window?.decorView
                }
            }
        } catch (e: Exception) {
            Log.e("NormeLio", "Failed to find activity: ${e.message}")
        }

        return null
    }

    companion object {
        // The last known activity
        internal var lastActivity: WeakReference<Activity>? = null
    }
}
