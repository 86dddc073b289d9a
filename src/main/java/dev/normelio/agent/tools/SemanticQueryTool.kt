/*
 * Searches the semantics trees of an activity's window for nodes that match a one-call selector
 * string and reports them as JSON. query gets views from SemanticsAccess.findComposeViews and
 * turns the selector into a predicate with parseSelector. It then walks each view's tree
 * depth-first, and serializeNode turns every matching node into an object. Failures at any stage
 * come back as an object with a single "error" field rather than as a thrown exception.
 */
package dev.normelio.agent.tools

import android.app.Activity

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

import dev.normelio.agent.SemanticsAccess

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tool: SemanticQuery
 *
 * Query the Compose semantics tree using a simple selector language.
 *
 * Selector examples:
 * - `testTag("submit_button")` — exact test tag match
 * - `text("Submit")` — text content match (contains)
 * - `role("button")` — role match
 * - `contentDescription("Submit")` — content description match
 * - `*` — all nodes
 *
 * This is READ-ONLY — no side effects on the app.
 */
object SemanticQueryTool {

    fun query(activity: Activity, selector: String): JsonObject {
        return try {
            val rootView = activity.window?.decorView
                ?: return errorJson("No root view")

            // An empty list ends the query with an error instead of an empty match list.
            val composeViews = SemanticsAccess.findComposeViews(rootView)
            if (composeViews.isEmpty()) return errorJson("No Compose views found")

            val predicate = parseSelector(selector)
                ?: return errorJson("Invalid selector: $selector")

            val matches = mutableListOf<JsonObject>()
            for (view in composeViews) {
                // Views with no root node are skipped, and matches from all other views go into
                // one list in view order.
                val root = SemanticsAccess.rootNode(view) ?: continue
                walkTree(root, predicate, matches)
            }

            buildJsonObject {
                put("selector", selector)
                put("match_count", matches.size)
                put("matches", buildJsonArray {
                    matches.forEach { add(it) }
                })
            }
        } catch (e: Exception) {
            // If the exception has no message, the string template inserts "null" into the text.
            errorJson("SemanticQuery failed: ${e.message}")
        }
    }

    /**
     * Pre-order traversal: a node is added before its descendants, so a parent always precedes its
     * children in the results, and recursion depth equals tree depth.
     */
    private fun walkTree(
        node: androidx.compose.ui.semantics.SemanticsNode,
        selector: SelectorPredicate,
        results: MutableList<JsonObject>,
    ) {
        if (selector.matches(node)) {
            results.add(serializeNode(node))
        }
        for (child in node.children) {
            walkTree(child, selector, results)
        }
    }

    private fun serializeNode(node: androidx.compose.ui.semantics.SemanticsNode): JsonObject {
        val config = node.config
        return buildJsonObject {
            put("id", node.id)

            // Only the first Text entry is reported, and the same holds for TextSelector; later
            // entries are ignored.
            val text = config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text
            if (text != null) put("text", text)

            val tag = config.getOrNull(SemanticsProperties.TestTag)
            if (tag != null) put("test_tag", tag)

            val desc = config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
            if (desc != null) put("content_description", desc)

            val role = config.getOrNull(SemanticsProperties.Role)
            if (role != null) put("role", role.toString())

            // A node carrying the Disabled property reports false, and any other node reports
            // true.
            val enabled = config.getOrNull(SemanticsProperties.Disabled) == null
            put("enabled", enabled)

            val focused = config.getOrNull(SemanticsProperties.Focused)
            if (focused != null) put("focused", focused)

            // Root-relative float bounds are truncated toward zero by toInt, so 10.9 becomes 10.
            val bounds = node.boundsInRoot
            put("bounds", buildJsonObject {
                put("left", bounds.left.toInt())
                put("top", bounds.top.toInt())
                put("right", bounds.right.toInt())
                put("bottom", bounds.bottom.toInt())
            })

            put("child_count", node.children.size)
        }
    }

    // --- Selector Parsing ---

    private sealed class SelectorPredicate {
        abstract fun matches(node: androidx.compose.ui.semantics.SemanticsNode): Boolean
    }

    private class TestTagSelector(val tag: String) : SelectorPredicate() {
        override fun matches(node: androidx.compose.ui.semantics.SemanticsNode): Boolean {
            // Exact, case-sensitive equality; a node without a test tag never matches.
            val nodeTag = node.config.getOrNull(SemanticsProperties.TestTag) ?: return false
            return nodeTag == tag
        }
    }

    private class TextSelector(val text: String) : SelectorPredicate() {
        override fun matches(node: androidx.compose.ui.semantics.SemanticsNode): Boolean {
            // Case-insensitive substring match, so text("sub") matches "Submit", and an empty
            // value matches every node that has text.
            val nodeText = node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text ?: return false
            return nodeText.contains(text, ignoreCase = true)
        }
    }

    private class RoleSelector(val roleName: String) : SelectorPredicate() {
        override fun matches(node: androidx.compose.ui.semantics.SemanticsNode): Boolean {
            val role = node.config.getOrNull(SemanticsProperties.Role) ?: return false
            // Compares the Role's string form while ignoring case, so role("BUTTON") and
            // role("button") behave alike.
            return role.toString().equals(roleName, ignoreCase = true)
        }
    }

    private class ContentDescriptionSelector(val desc: String) : SelectorPredicate() {
        override fun matches(node: androidx.compose.ui.semantics.SemanticsNode): Boolean {
            val nodeDesc = node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull() ?: return false
            return nodeDesc.contains(desc, ignoreCase = true)
        }
    }

    private class AllSelector : SelectorPredicate() {
        override fun matches(node: androidx.compose.ui.semantics.SemanticsNode): Boolean = true
    }

    /**
     * Group 1 is the word before the parenthesis, and group 2 is everything up to a double quote,
     * with the quotes optional. testTag("submit_button") yields "testTag" and "submit_button", and
     * text(Submit) yields "text" and "Submit".
     */
    private val SELECTOR_REGEX = Regex("""(\w+)\("?([^"]*)"?\)""")

    private fun parseSelector(selector: String): SelectorPredicate? {
        // The check runs before trimming, but isBlank already covers whitespace-only input, so "
        // " selects all nodes.
        if (selector == "*" || selector.isBlank()) return AllSelector()

        // find accepts a match anywhere in the string, so surrounding text such as "x text(a) y"
        // still parses.
        val match = SELECTOR_REGEX.find(selector.trim()) ?: return null
        val type = match.groupValues[1]
        val value = match.groupValues[2]

        // Names are matched ignoring case, so TESTTAG(...) works; an unknown name returns null,
        // which query reports as an invalid selector.
        return when (type.lowercase()) {
            "testtag" -> TestTagSelector(value)
            "text" -> TextSelector(value)
            "role" -> RoleSelector(value)
            "contentdescription" -> ContentDescriptionSelector(value)
            else -> null
        }
    }

    private fun errorJson(msg: String): JsonObject {
        return buildJsonObject { put("error", msg) }
    }
}
