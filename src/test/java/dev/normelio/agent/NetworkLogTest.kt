/*
 * Checks /tools/network-logs against real HTTP calls made through an OkHttpClient that carries the
 * agent's interceptor. The calls go to a local backend that echoes the path as JSON. The test
 * covers four things: bodies previewed, the Authorization header masked, a case-insensitive url
 * filter, and a capped log. It also checks that a one-shot streamed upload still reaches its
 * server intact after passing the interceptor.
 */
package dev.normelio.agent

import com.sun.net.httpserver.HttpServer
import dev.normelio.agent.network.NormeLioNetworkInterceptor
import dev.normelio.example.ExampleApp
import dev.normelio.example.startBackend
import java.net.InetSocketAddress
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class NetworkLogTest {

    @Test
    fun capturesTheClientsCallsMaskedFilteredAndCapped() {
        // Runs before NormeLioNetworkInterceptor.get() is called below, and the tool must then
        // report installed as false.
        assertFalse(agent("/tools/network-logs").second["installed"]!!.jsonPrimitive.boolean)

        val backend = startBackend()
        val base = "http://127.0.0.1:${backend.address.port}"
        // Every call made through this client passes the agent's interceptor, which records it.
        val client = OkHttpClient.Builder().addInterceptor(NormeLioNetworkInterceptor.get() as Interceptor).build()
        // The login call carries both a secret header and a JSON body, the two things checked in
        // its log entry.
        client.newCall(
            Request.Builder().url("$base/login").header("Authorization", "Bearer t0k3n")
                .post("""{"user": "ada"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        // items/0 is the second captured call; it counts toward the totals below.
        client.newCall(Request.Builder().url("$base/items/0").build()).execute().close()

        // A streamed upload, of unknown length, still reaches the server whole.
        val uploads = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val received = exchange.requestBody.readBytes()
                exchange.sendResponseHeaders(200, received.size.toLong())
                exchange.responseBody.use { it.write(received) }
            }
            start()
        }
        // The source is drained by the first writeTo, so this body can be written only once. Its
        // contentLength is the RequestBody default of -1, meaning unknown. If the interceptor
        // consumed the body to preview it, the server would receive nothing and echoed would not
        // match.
        val streamed = object : RequestBody() {
            val source = "streamed upload".byteInputStream().source()
            override fun contentType() = "text/plain".toMediaType()
            override fun writeTo(sink: BufferedSink) { sink.writeAll(source) }
        }
        val echoed = client.newCall(
            Request.Builder().url("http://127.0.0.1:${uploads.address.port}/upload").post(streamed).build()
        ).execute().use { it.body.string() }
        // The upload is the third captured call; its server is not needed after this.
        uploads.stop(0)
        assertEquals("streamed upload", echoed)

        // The filter "LOGIN" matches the URL ending "/login", so matching ignores case.
        val login = agent("/tools/network-logs?url_filter=LOGIN").second["logs"]!!.jsonArray.single().jsonObject
        assertEquals("POST", login["method"]!!.jsonPrimitive.content)
        assertEquals("$base/login", login["url"]!!.jsonPrimitive.content)
        assertEquals(200, login["status_code"]!!.jsonPrimitive.int)
        assertEquals("""{"user": "ada"}""", login["request_body_preview"]!!.jsonPrimitive.content)
        assertEquals("""{"path": "/login", "ok": true}""", login["response_body_preview"]!!.jsonPrimitive.content)
        // The header value is replaced by the mask in the log, while the real request still
        // carried it.
        assertEquals("****REDACTED****", login["request_headers"]!!.jsonObject["Authorization"]!!.jsonPrimitive.content)

        // Adds 100 more calls, items/1 to items/100.
        for (i in 1..100) client.newCall(Request.Builder().url("$base/items/$i").build()).execute().close()
        backend.stop(0)
        val logs = agent("/tools/network-logs?limit=3").second
        // 103 is every call seen: login, items/0, the upload and the 100 item calls.
        assertEquals(103, logs["total_captured"]!!.jsonPrimitive.int)
        // Only 100 remain to filter: the log keeps the newest 100, so login, items/0 and the
        // upload have been dropped.
        assertEquals(100, logs["filtered_count"]!!.jsonPrimitive.int)
        // limit=3 returns the three newest entries, listed from oldest to newest.
        assertEquals(
            listOf("$base/items/98", "$base/items/99", "$base/items/100"),
            logs["logs"]!!.jsonArray.map { it.jsonObject["url"]!!.jsonPrimitive.content },
        )
    }
}
