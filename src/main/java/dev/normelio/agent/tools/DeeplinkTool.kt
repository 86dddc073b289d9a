package dev.normelio.agent.tools

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Deeplink/intent execution tool.
 *
 * Executes a deeplink URI via Intent dispatch. Useful for navigating
 * the app to specific screens or triggering deep links programmatically.
 */
internal object DeeplinkTool {

    /**
     * Execute a deeplink URI.
     *
     * @param activity Current foreground activity (needed for startActivity context).
     * @param uri The URI to execute.
     * @return JSON result with success/failure info + intent resolution details.
     */
    fun execute(activity: Activity, uri: String): JsonObject {
        // Checked before parsing so blank input never reaches intent resolution.
        if (uri.isBlank()) {
            return buildJsonObject {
                put("error", "URI must not be blank")
                put("uri", uri)
            }
        }

        val parsedUri = try {
            Uri.parse(uri)
        } catch (e: Exception) {
            return buildJsonObject {
                put("error", "Invalid URI: ${e.message}")
                put("uri", uri)
            }
        }

        // Build an intent that targets our own package first
        val targetedIntent = Intent(Intent.ACTION_VIEW, parsedUri).apply {
            setPackage(activity.packageName)
        }
        // setPackage limits resolution to this app's own activities. Null means no in-app handler.
        val inAppComponent = targetedIntent.resolveActivity(activity.packageManager)

        // Also check without package restriction (external apps)
        val anyIntent = Intent(Intent.ACTION_VIEW, parsedUri)
        // Unrestricted resolution is reported separately. Its component is emitted only when no
        // in-app match exists.
        val anyComponent = anyIntent.resolveActivity(activity.packageManager)

        // CountDownLatch to know when startActivity completes on main thread
        val latch = CountDownLatch(1)
        // Written on the main thread and read after the latch wait. Calling execute on the main
        // thread blocks the posted task until the 3-second wait expires.
        var resultError: String? = null

        // Post to main thread — startActivity launches to foreground
        Handler(Looper.getMainLooper()).post {
            try {
                // Prefer in-app intent if available, fall back to any
                val intentToUse = if (inAppComponent != null) targetedIntent else anyIntent
                activity.startActivity(intentToUse)
            } catch (e: Exception) {
                resultError = e.message
            } finally {
                // Counting down in finally releases the waiting thread even when startActivity
                // throws.
                latch.countDown()
            }
        }

        // Wait up to 3 seconds for main thread to execute
        latch.await(3, TimeUnit.SECONDS)

        return buildJsonObject {
            put("uri", uri)
            put("resolved_in_app", inAppComponent != null)
            if (inAppComponent != null) {
                put("resolved_component", inAppComponent.flattenToString())
            }
            put("resolved_external", anyComponent != null)
            if (anyComponent != null && inAppComponent == null) {
                put("resolved_external_component", anyComponent.flattenToString())
            }
            // success only means no error was recorded when the wait ended, including the case
            // where the wait timed out.
            if (resultError != null) {
                put("success", false)
                put("error", resultError!!)
            } else {
                put("success", true)
            }
        }
    }
}
