/*
 * Reads the permissions the app requests from its own package info, then asks the runtime for each
 * one's grant state and rationale flag, and returns a summary plus one JSON entry per permission.
 * The fixed name list decides the "dangerous" flag, and only dangerous entries that are not
 * granted carry the rationale and permanently_denied fields. Nothing here requests a permission;
 * it only reads state.
 */
package dev.normelio.agent.tools

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Reads the permissions the app declares via PackageManager and reports
 * their grant state, whether they are dangerous and rationale flags.
 */
object PermissionsTool {

    /**
     * Permissions are matched by exact full name, so any permission not listed here is reported as
     * not dangerous.
     */
    private val dangerousPermissions = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.BODY_SENSORS,
        Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN
    )

    /**
     * There is no try/catch here, unlike NetworkLogTool, so any exception from PackageManager or
     * the permission checks reaches the caller.
     */
    fun inspect(activity: Activity): JsonObject {
        val pm = activity.packageManager
        val packageInfo = pm.getPackageInfo(
            activity.packageName,
            PackageManager.GET_PERMISSIONS
        )

        // requestedPermissions is null when the manifest declares none; the empty list then yields
        // total_permissions 0, granted_count 0 and an empty array.
        val requestedPermissions: List<String> = packageInfo.requestedPermissions?.toList() ?: emptyList()

        return buildJsonObject {
            put("package", activity.packageName)
            put("target_sdk", activity.applicationInfo.targetSdkVersion)
            put("total_permissions", requestedPermissions.size)
            // Uses the same check as the per-entry "granted" flag, run as a separate pass over the
            // list.
            put("granted_count", requestedPermissions.count {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            })

            putJsonArray("permissions") {
                requestedPermissions.forEach { permission ->
                    val granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
                    // Computed for every permission, though it is written out only for dangerous
                    // entries that are not granted.
                    val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                    val isDangerous = permission in dangerousPermissions

                    add(buildJsonObject {
                        // Only the platform prefix is stripped: "android.permission.CAMERA"
                        // becomes "CAMERA", while a permission in another namespace keeps its full
                        // name.
                        put("permission", permission.removePrefix("android.permission."))
                        put("full_name", permission)
                        put("granted", granted)
                        put("dangerous", isDangerous)
                        // For example, a denied CAMERA with rationale true gives
                        // should_show_rationale true and permanently_denied false; with rationale
                        // false, permanently_denied is null. Granted or non-dangerous entries omit
                        // both keys.
                        if (isDangerous && !granted) {
                            put("should_show_rationale", shouldShowRationale)
                            // Without a rationale the permission was either never requested or
                            // denied for good, which Android does not tell apart: null (unknown).
                            put("permanently_denied", if (shouldShowRationale) false else null)
                        }
                    })
                }
            }
        }
    }
}
