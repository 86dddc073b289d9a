/*
 * Checks /tools/semantic-query with each kind of selector against the host's home screen. Each
 * case is checked with a one-match lookup, or with a count for "*". An unknown selector must come
 * back as an error naming it.
 */
package dev.normelio.agent

import dev.normelio.example.ExampleApp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class SemanticQueryTest {

    /**
     * buildJsonObject escapes the quotes inside the selector, so the body stays valid JSON.
     */
    private fun query(selector: String) =
        agent("/tools/semantic-query", buildJsonObject { put("selector", selector) }.toString()).second

    /**
     * Requires exactly one match and returns the named field of that match.
     */
    private fun JsonObject.single(key: String) =
        this["matches"]!!.jsonArray.single().jsonObject[key]!!.jsonPrimitive.content

    @Test
    fun eachSelectorFindsItsNode() {
        val host = launchHost()

        assertEquals("NormeLio example", query("testTag(\"title\")").single("text"))
        // text("example") finds the title "NormeLio example", so text matching accepts part of a
        // node's text; no other node's text contains "example".
        assertEquals("title", query("text(\"example\")").single("test_tag"))
        assertEquals("Button", query("role(\"button\")").single("role"))
        assertEquals("Add", query("contentDescription(\"Add\")").single("content_description"))
        // "*" must match every semantics node, as many as the host itself reports.
        assertEquals(host.semanticsNodes().size, query("*")["match_count"]!!.jsonPrimitive.int)
        // name is not a known selector, and the error repeats the selector as given.
        assertEquals("Invalid selector: name(\"x\")", query("name(\"x\")")["error"]!!.jsonPrimitive.content)
    }
}
