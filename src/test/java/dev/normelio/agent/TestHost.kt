package dev.normelio.agent

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import dev.normelio.example.ExampleActivity
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.FutureTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shows the example host's Activity, resumed, and lets its first frames be drawn. */
fun launchHost(): ExampleActivity =
    Robolectric.buildActivity(ExampleActivity::class.java).setup().get().also { idleFrames() }

/** Turns the main looper through [millis] of Robolectric's clock, frame by frame. */
fun idleFrames(millis: Long = 100) {
    repeat((millis / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
}

/** Every node of the host's Compose screen. */
fun ExampleActivity.semanticsNodes(): List<SemanticsNode> = SemanticsAccess.findComposeViews(window.decorView)
    .flatMap { SemanticsAccess.semanticsOwner(it)!!.getAllSemanticsNodes(mergingEnabled = false) }

/** Taps the host's button [times] times, as an accessibility service does, drawing each change. */
fun ExampleActivity.tapButton(times: Int) = repeat(times) {
    semanticsNodes().first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    idleFrames(32)
}

/**
 * Asks the agent over HTTP at 127.0.0.1:8077 as its user does (a POST when [body] is given), from
 * another thread while the test's main looper runs what is posted to it. Connections are retried
 * while the agent's server is still starting.
 */
fun agent(path: String, body: String? = null): Pair<Int, JsonObject> {
    val task = FutureTask {
        val deadline = System.currentTimeMillis() + 20_000
        var response: Pair<Int, JsonObject>? = null
        while (response == null) {
            try {
                val connection = URL("http://127.0.0.1:8077$path").openConnection() as HttpURLConnection
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                val text = (if (code < 400) connection.inputStream else connection.errorStream).reader().readText()
                response = code to Json.parseToJsonElement(text).jsonObject
            } catch (e: ConnectException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(50)
            }
        }
        response
    }
    Thread(task).start()
    while (!task.isDone) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return task.get()
}
