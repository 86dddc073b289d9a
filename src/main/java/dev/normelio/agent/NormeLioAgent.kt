package dev.normelio.agent

import android.util.Log
import android.view.View
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import org.json.JSONArray
import org.json.JSONObject

/**
 * The NormeLio instrumentation agent.
 *
 * Walks the Compose semantics tree and dumps it as compact JSON to logcat.
 * Each Compose view contributes its unmerged root semantics node and the
 * nodes below it.
 */
object NormeLioAgent {

    private const val TAG = "NormeLio"

    fun dumpTree(rootView: View) {
        Log.d(TAG, "TREE_START")
        val result = JSONObject()
        val roots = JSONArray()

        val views = findComposeViews(rootView)

        for (view in views) {
            // Views whose semantics owner cannot be reached are skipped, so "roots" may be empty
            // while TREE_START and TREE_END are still logged.
            val owner = getSemanticsOwner(view) ?: continue
            val rootNode = owner.unmergedRootSemanticsNode
            val rootObj = JSONObject()
            // The hash code only tells roots apart within one dump.
            rootObj.put("viewId", view.hashCode().toLong())
            val nodesArray = JSONArray()
            nodesArray.put(serializeNode(rootNode))
            rootObj.put("nodes", nodesArray)
            roots.put(rootObj)
        }

        result.put("roots", roots)

        // Chunk output to stay under logcat's ~4KB line limit
        val json = result.toString()
        // For example, a 7000-character JSON string logs as 3000, 3000 and 1000 characters. Chunks
        // break mid-token, so a reader must join every line between TREE_START and TREE_END.
        val chunkSize = 3000
        var offset = 0
        while (offset < json.length) {
            val end = minOf(offset + chunkSize, json.length)
            Log.d(TAG, json.substring(offset, end))
            offset = end
        }

        Log.d(TAG, "TREE_END")
    }

    /**
     * Serialize a SemanticsNode with its bounds, every entry of its
     * SemanticsConfiguration and its children.
     */
    private fun serializeNode(node: SemanticsNode): JSONObject {
        val obj = JSONObject()
        obj.put("id", node.id.toLong())

        val bounds = node.boundsInRoot
        obj.put("bounds", JSONObject().apply {
            put("left", bounds.left.toInt())
            put("top", bounds.top.toInt())
            // Edges are truncated toward zero after subtracting. For example, left 10.7 and right
            // 50.2 give left 10 and width 39.
            put("width", (bounds.right - bounds.left).toInt())
            put("height", (bounds.bottom - bounds.top).toInt())
        })

        // Every property of the node's config, written under "mergedSemantics".
        val config = node.config
        val configArray = JSONArray()
        for ((key, value) in config) {
            configArray.put(JSONObject().apply {
                put("name", key.name)
                // Values are stored as their toString text, not as structured JSON.
                put("value", value.toString())
            })
        }
        // Empty arrays are left out, so a missing key means there are no entries.
        if (configArray.length() > 0) {
            obj.put("mergedSemantics", configArray)
        }

        val children = JSONArray()
        for (child in node.children) {
            // Recursion goes as deep as the semantics tree.
            children.put(serializeNode(child))
        }
        if (children.length() > 0) {
            obj.put("children", children)
        }

        return obj
    }

    private fun findComposeViews(view: View): List<AbstractComposeView> =
        SemanticsAccess.findComposeViews(view)

    private fun getSemanticsOwner(composeView: AbstractComposeView): SemanticsOwner? =
        SemanticsAccess.semanticsOwner(composeView)
}
