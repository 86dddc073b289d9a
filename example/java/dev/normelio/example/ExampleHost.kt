package dev.normelio.example

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sun.net.httpserver.HttpServer
import dev.normelio.agent.network.NormeLioNetworkInterceptor
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the example host app under Robolectric, which stands in for a device here, and keeps it
 * serving until `example.seconds` have passed, so that the agent can be asked with curl meanwhile.
 * Started by `mvn -B test -Pexample` (see README); not part of the library.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleHost {

    @Test
    fun serve() {
        val app = RuntimeEnvironment.getApplication()
        declareHostManifest(app)
        writeSettings(app)
        val backend = startBackend()
        callBackend("http://127.0.0.1:${backend.address.port}")

        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        turnMainLooper(Duration.ofMillis(200))
        app.sendBroadcast(Intent("dev.normelio.DUMP_TREE"))

        val seconds = System.getProperty("example.seconds", "300").toLong()
        println("Example host serving the agent on http://127.0.0.1:8077 for $seconds s")
        turnMainLooper(Duration.ofSeconds(seconds))
        backend.stop(0)
    }

    /** Keeps the main looper turning in step with the wall clock, as a device's would. */
    private fun turnMainLooper(duration: Duration) {
        val end = System.nanoTime() + duration.toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }

    /** SharedPreferences and a Preferences DataStore file, as the app writes them at start. */
    private fun writeSettings(app: Application) {
        app.getSharedPreferences("example_settings", Context.MODE_PRIVATE).edit()
            .putString("user_name", "ada")
            .putInt("launch_count", 3)
            .putBoolean("dark_mode", true)
            .putString("auth_token", "example-token")
            .commit()
        val scope = CoroutineScope(Dispatchers.IO + Job())
        val store = PreferenceDataStoreFactory.create(scope = scope) {
            File(app.filesDir, "datastore/settings.preferences_pb")
        }
        runBlocking {
            store.edit {
                it[stringPreferencesKey("language")] = "en"
                it[intPreferencesKey("font_size")] = 14
            }
        }
        scope.cancel()
    }

    /** The app's HTTP calls, through an OkHttpClient that carries the agent's interceptor. */
    private fun callBackend(baseUrl: String) {
        val client = OkHttpClient.Builder()
            .addInterceptor(NormeLioNetworkInterceptor.get() as Interceptor)
            .build()
        val login = Request.Builder()
            .url("$baseUrl/api/login")
            .header("Authorization", "Bearer example-token")
            .post("""{"user": "ada"}""".toRequestBody("application/json".toMediaType()))
            .build()
        for (request in listOf(login, Request.Builder().url("$baseUrl/api/profile").build())) {
            client.newCall(request).execute().close()
        }
    }
}

/** The app's backend: a small HTTP server on 127.0.0.1 that answers every path with JSON. */
fun startBackend(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
        val body = """{"path": "${exchange.requestURI.path}", "ok": true}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    start()
}

/**
 * What the host app's merged manifest would give, set up in Robolectric's package manager: the
 * dangerous permission CAMERA next to INTERNET, and example:// links opening ExampleActivity.
 */
fun declareHostManifest(app: Application) {
    val packageManager = shadowOf(app.packageManager)
    packageManager.getInternalMutablePackageInfo(app.packageName).requestedPermissions =
        arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA)
    val activity = ComponentName(app, ExampleActivity::class.java)
    packageManager.addActivityIfNotPresent(activity)
    packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("example")
    })
}
