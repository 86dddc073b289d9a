/*
 * Finds scrollable nodes in the semantics trees of the Compose views under an activity's decor
 * view and reports each one as a JSON profile. inspect collects the views through SemanticsAccess
 * and hands each semantics root to findLazyListNodes. That method recurses over the tree and calls
 * profileLazyList for every node that has a vertical or horizontal scroll axis range.
 * profileLazyList records the node's tag, bounds and child count. When reflection finds a
 * LazyListState near the node's layout node, it also adds a snapshot of scroll position and
 * visible items. A failure in inspect returns an object holding only "error". A reflection failure
 * only leaves out the state fields.
 */
package dev.normelio.agent.tools

import android.app.Activity
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dev.normelio.agent.SemanticsAccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Profiles LazyColumn/LazyRow in the current screen.
 * Reports visible item count and scroll position.
 */
object LazyListProfileTool {

    /**
     * Returns either {"error": ...} or an object whose lazy_list_count always equals the length of
     * lazy_lists, because both come from the same list; a screen with no scrollable nodes gives 0
     * and an empty array, not an error.
     */
    fun inspect(activity: Activity): JsonObject {
        return try {
            // The window is null when the activity has none, and the early return still happens
            // inside the try.
            val decorView = activity.window?.decorView ?: return errorJson("No root view")
            val composeViews = SemanticsAccess.findComposeViews(decorView)
            if (composeViews.isEmpty()) return errorJson("No Compose views found")

            // The recursion fills this list in pre-order, so a scrollable parent is listed before
            // any scrollable node nested inside it.
            val lazyLists = mutableListOf<JsonObject>()

            for (cv in composeViews) {
                // Views without a semantics root are skipped without adding an error.
                val root = SemanticsAccess.rootNode(cv) ?: continue
                findLazyListNodes(root, lazyLists)
            }

            buildJsonObject {
                put("lazy_list_count", lazyLists.size)
                put("lazy_lists", buildJsonArray { lazyLists.forEach { add(it) } })
            }
        } catch (e: Exception) {
            // The message can be null, which yields "LazyList profiling failed: null".
            errorJson("LazyList profiling failed: ${e.message}")
        }
    }

    /**
     * Descends into the children of matched nodes too, so a horizontal list inside a vertical one
     * is reported as two entries; there is no depth limit.
     */
    private fun findLazyListNodes(node: SemanticsNode, results: MutableList<JsonObject>) {
        val props = node.config

        // Check if node is scrollable (lazy lists are scrollable)
        val hasVerticalScroll = props.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null
        val hasHorizontalScroll = props.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null
        // A node with both ranges is labelled "vertical", since hasVerticalScroll is what
        // profileLazyList receives as isVertical.
        val isScrollable = hasVerticalScroll || hasHorizontalScroll

        if (isScrollable) {
            // Regular Column/Row with scroll modifiers also has these ranges,
            // but that's fine — this is a best-effort heuristic.
            val profile = profileLazyList(node, hasVerticalScroll)
            results.add(profile)
        }

        for (child in node.children) {
            findLazyListNodes(child, results)
        }
    }

    private fun profileLazyList(node: SemanticsNode, isVertical: Boolean): JsonObject {
        val props = node.config
        val testTag = props.getOrNull(SemanticsProperties.TestTag)
        // The bounds are relative to the Compose root, not the screen, and each value is truncated
        // by toInt.
        val bounds = node.boundsInRoot

        // Try to read live LazyListState via reflection
        val stateInfo = tryGetLazyListState(node)

        return buildJsonObject {
            put("id", node.id)
            put("orientation", if (isVertical) "vertical" else "horizontal")
            if (testTag != null) put("test_tag", testTag)

            // Viewport info
            put("viewport", buildJsonObject {
                put("left", bounds.left.toInt())
                put("top", bounds.top.toInt())
                put("right", bounds.right.toInt())
                put("bottom", bounds.bottom.toInt())
                // Width and height are truncated after subtracting, so left 10.7 and right 110.2
                // give 99.5 and then 99, not 110 - 10 = 100.
                put("width", (bounds.right - bounds.left).toInt())
                put("height", (bounds.bottom - bounds.top).toInt())
            })

            // Note: LazyList internal items are virtualized and NOT present
            // in the semantics tree unless explicitly annotated. The items
            // we see as children are only the realized/visible ones.
            put("visible_children", node.children.size)

            // LazyListState (if discoverable via reflection)
            if (stateInfo != null) {
                // These keys appear only when a state snapshot was found, so consumers must treat
                // every key from here on as optional.
                put("first_visible_item_index", stateInfo.firstVisibleItemIndex)
                put("first_visible_item_offset", stateInfo.firstVisibleItemOffset)
                put("total_items_count", stateInfo.totalItemsCount)
                put("visible_items_count", stateInfo.visibleItemsCount)
                put("can_scroll_forward", stateInfo.canScrollForward)
                put("can_scroll_backward", stateInfo.canScrollBackward)

                // The key is left out entirely when no items are visible or every item failed to
                // read.
                if (stateInfo.visibleItems.isNotEmpty()) {
                    put("visible_items", buildJsonArray {
                        for (vi in stateInfo.visibleItems) {
                            add(buildJsonObject {
                                put("index", vi.index)
                                put("offset", vi.offset)
                                put("size", vi.size)
                            })
                        }
                    })
                }
            }
        }
    }

    /**
     * Attempt to extract LazyListState from the node's layout node via reflection.
     * Returns null if not discoverable (e.g., not a LazyColumn).
     */
    private fun tryGetLazyListState(node: SemanticsNode): LazyListStateSnapshot? {
        return try {
            // Reads the private layoutNode field of the node's runtime class; if the field is
            // missing, the exception is caught below and the method returns null.
            val layoutNodeField = node.javaClass.getDeclaredField("layoutNode")
            layoutNodeField.isAccessible = true
            val layoutNode = layoutNodeField.get(node) ?: return null

            // Walk the layout node tree looking for LazyListState in state objects
            val lazyState = findLazyListStateViaReflection(layoutNode) ?: return null
            val layoutInfo = lazyState.javaClass.getMethod("getLayoutInfo").invoke(lazyState)
            val visibleItemsInfo = layoutInfo?.javaClass
                ?.getMethod("getVisibleItemsInfo")
                ?.invoke(layoutInfo) as? List<*> ?: emptyList<Any>()
            val totalItems = layoutInfo?.javaClass
                ?.getMethod("getTotalItemsCount")
                ?.invoke(layoutInfo) as? Int ?: 0

            // A missing getter throws and discards the whole snapshot, while a getter that returns
            // an unexpected type only falls back to 0 or false.
            LazyListStateSnapshot(
                firstVisibleItemIndex = lazyState.javaClass
                    .getMethod("getFirstVisibleItemIndex").invoke(lazyState) as? Int ?: 0,
                firstVisibleItemOffset = lazyState.javaClass
                    .getMethod("getFirstVisibleItemScrollOffset").invoke(lazyState) as? Int ?: 0,
                totalItemsCount = totalItems,
                visibleItemsCount = visibleItemsInfo.size,
                canScrollForward = lazyState.javaClass
                    .getMethod("getCanScrollForward").invoke(lazyState) as? Boolean ?: false,
                canScrollBackward = lazyState.javaClass
                    .getMethod("getCanScrollBackward").invoke(lazyState) as? Boolean ?: false,
                visibleItems = visibleItemsInfo.mapNotNull { item ->
                    if (item == null) return@mapNotNull null
                    // The try is per item, so one failed item is dropped and the rest are kept;
                    // visible_items can therefore be shorter than visible_items_count.
                    try {
                        val index = item.javaClass.getMethod("getIndex").invoke(item) as? Int ?: 0
                        val offset = item.javaClass.getMethod("getOffset").invoke(item) as? Int ?: 0
                        val size = item.javaClass.getMethod("getSize").invoke(item) as? Int ?: 0
                        VisibleItemInfo(index = index, offset = offset, size = size)
                    } catch (e: Exception) { null }
                }
            )
        } catch (e: Exception) {
            null // Not a LazyList or reflection failed
        }
    }

    /**
     * Walk layout node tree looking for LazyListState objects in reference fields.
     */
    private fun findLazyListStateViaReflection(layoutNode: Any): Any? {
        return try {
            // Throws ClassNotFoundException when the foundation library is absent, and the catch
            // below turns that into null.
            val lazyListStateClass = Class.forName("androidx.compose.foundation.lazy.LazyListState")

            var current: Any? = layoutNode
            var depth = 0
            // The loop examines at most 11 nodes: the starting layout node and up to 10 ancestors.
            val maxDepth = 11

            while (current != null && depth < maxDepth) {
                // The fields declared on the node's own class and on its modifier elements, which
                // hold the lazy list's state (the scrolling container element's `state`, for one).
                val holders = listOf(current) + ((current as? LayoutInfo)?.getModifierInfo()?.map { it.modifier } ?: emptyList())
                // The first matching field wins, and the reflection API does not guarantee any
                // order for declaredFields.
                for (holder in holders) for (field in holder.javaClass.declaredFields) {
                    // This call sits outside the inner try, so if it throws, the outer catch ends
                    // the whole search with null.
                    field.isAccessible = true
                    val value = try { field.get(holder) } catch (e: Exception) { null }
                    if (value != null && lazyListStateClass.isInstance(value)) {
                        return value
                    }
                }

                // LayoutNode's parent getter is not public; LayoutInfo.parentInfo is.
                current = (current as? LayoutInfo)?.parentInfo

                depth++
            }

            // No LazyListState was found within the depth limit.
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Plain holder copied field by field into JSON by profileLazyList.
     */
    private data class LazyListStateSnapshot(
        val firstVisibleItemIndex: Int,
        val firstVisibleItemOffset: Int,
        val totalItemsCount: Int,
        val visibleItemsCount: Int,
        val canScrollForward: Boolean,
        val canScrollBackward: Boolean,
        val visibleItems: List<VisibleItemInfo>
    )

    /**
     * One entry per visible item, holding the values its getIndex, getOffset and getSize getters
     * returned, or 0 when a getter returns a non-Int.
     */
    private data class VisibleItemInfo(
        val index: Int,
        val offset: Int,
        val size: Int
    )

    /**
     * The single error shape that inspect uses for early exits and exceptions.
     */
    private fun errorJson(msg: String) = buildJsonObject { put("error", msg) }
}
