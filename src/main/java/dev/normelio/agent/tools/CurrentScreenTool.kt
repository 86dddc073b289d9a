/*
 * Builds a JSON snapshot of an Activity's current state: its class, finishing and focus flags, a
 * fragment summary, the navigation destination, night mode, orientation, screen size, locale and
 * task or window mode. The two private helpers return null when data is absent or any exception is
 * thrown, and inspect then leaves out the "fragment" or "navigation" key entirely instead of
 * writing null.
 */
package dev.normelio.agent.tools

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import androidx.fragment.app.FragmentActivity
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cross-screen summary tool: synthesizes current Activity state, fragment info,
 * navigation route, configuration, and UI state into a single view.
 */
internal object CurrentScreenTool {

    fun inspect(activity: Activity): JsonObject {
        val config = activity.resources.configuration

        return buildJsonObject {
            // Activity-level info
            put("activity_class", activity.javaClass.simpleName)
            put("activity_full_class", activity.javaClass.name)
            put("is_finishing", activity.isFinishing)
            put("has_window_focus", activity.hasWindowFocus())

            // Fragment info
            val fragments = getFragmentInfo(activity)
            if (fragments != null) put("fragment", fragments)

            // Navigation info
            val nav = getNavigationRoute(activity)
            if (nav != null) put("navigation", nav)

            // UI mode / theme
            val uiMode = config.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // uiMode packs several fields into one int, so masking keeps only the night bits and
            // the comparison works whatever UI type is also set.
            put("dark_mode", uiMode == Configuration.UI_MODE_NIGHT_YES)
            // UI_MODE_NIGHT_UNDEFINED falls to "undefined" here while dark_mode above reports
            // false.
            put("theme_mode", when (uiMode) {
                Configuration.UI_MODE_NIGHT_YES -> "dark"
                Configuration.UI_MODE_NIGHT_NO -> "light"
                else -> "undefined"
            })

            // Screen / orientation
            put("orientation", when (config.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                else -> "undefined"
            })
            val dm = activity.resources.displayMetrics
            put("screen_width_dp", config.screenWidthDp)
            put("screen_height_dp", config.screenHeightDp)
            put("density_dpi", dm.densityDpi)
            put("font_scale", config.fontScale)

            // Locale
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the first entry of the locale list is used, falling back to
                // "unknown" when no locale comes back.
                config.locales[0]?.toLanguageTag() ?: "unknown"
            } else {
                @Suppress("DEPRECATION")
                config.locale?.toLanguageTag() ?: "unknown"
            }
            put("locale", locale)

            // Task info
            put("task_id", activity.taskId)
            // Multi-window and picture-in-picture state only exist from API 24, so older devices
            // get neither key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                put("is_in_multi_window", activity.isInMultiWindowMode)
                put("is_in_picture_in_picture", activity.isInPictureInPictureMode)
            }
        }
    }

    private fun getFragmentInfo(activity: Activity): JsonObject? {
        return try {
            // A host that is not a FragmentActivity, or one with no fragments, yields null, which
            // removes "fragment" from the output.
            val fa = activity as? FragmentActivity ?: return null
            val fragments = fa.supportFragmentManager.fragments
            if (fragments.isEmpty()) return null

            val visible = fragments.filter { it.isVisible }

            buildJsonObject {
                put("total_fragments", fragments.size)
                put("visible_fragments", visible.size)
                if (visible.isNotEmpty()) {
                    // The current fragment is the last visible one in the manager's list; with
                    // visible fragments A then B, B is reported.
                    put("current_fragment", visible.last().javaClass.simpleName)
                    put("current_fragment_tag", visible.last().tag ?: "none")
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun getNavigationRoute(activity: Activity): JsonObject? {
        return try {
            // Only the destination and back stack depth are copied from NavigationTool's result;
            // without a current_destination the whole block is null.
            val navInfo = NavigationTool.inspect(activity)
            navInfo["current_destination"]?.let { dest ->
                buildJsonObject {
                    put("current_destination", dest)
                    // Extract back stack depth from the nav info
                    navInfo["back_stack_depth"]?.let { depth -> put("back_stack_depth", depth) }
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
