package dev.normelio.agent

import dev.normelio.agent.network.NormeLioNetworkInterceptor
import dev.normelio.example.ExampleApp
import dev.normelio.example.startBackend
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
        assertFalse(agent("/tools/network-logs").second["installed"]!!.jsonPrimitive.boolean)

        val backend = startBackend()
        val base = "http://127.0.0.1:${backend.address.port}"
        val client = OkHttpClient.Builder().addInterceptor(NormeLioNetworkInterceptor.get() as Interceptor).build()
        client.newCall(
            Request.Builder().url("$base/login").header("Authorization", "Bearer t0k3n")
                .post("""{"user": "ada"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        client.newCall(Request.Builder().url("$base/items/0").build()).execute().close()

        val login = agent("/tools/network-logs?url_filter=LOGIN").second["logs"]!!.jsonArray.single().jsonObject
        assertEquals("POST", login["method"]!!.jsonPrimitive.content)
        assertEquals("$base/login", login["url"]!!.jsonPrimitive.content)
        assertEquals(200, login["status_code"]!!.jsonPrimitive.int)
        assertEquals("""{"user": "ada"}""", login["request_body_preview"]!!.jsonPrimitive.content)
        assertEquals("""{"path": "/login", "ok": true}""", login["response_body_preview"]!!.jsonPrimitive.content)
        assertEquals("****REDACTED****", login["request_headers"]!!.jsonObject["Authorization"]!!.jsonPrimitive.content)

        for (i in 1..100) client.newCall(Request.Builder().url("$base/items/$i").build()).execute().close()
        backend.stop(0)
        val logs = agent("/tools/network-logs?limit=3").second
        assertEquals(102, logs["total_captured"]!!.jsonPrimitive.int)
        assertEquals(100, logs["filtered_count"]!!.jsonPrimitive.int)
        assertEquals(
            listOf("$base/items/98", "$base/items/99", "$base/items/100"),
            logs["logs"]!!.jsonArray.map { it.jsonObject["url"]!!.jsonPrimitive.content },
        )
    }
}
