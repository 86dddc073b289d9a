/*
 * Collects the AbstractComposeView instances in a view tree and reads each one's semantics root
 * through reflection. rootNodes chains the search, the owner lookup and the root-node read. Every
 * reflection failure becomes null, so views that cannot be resolved are skipped.
 */
package dev.normelio.agent

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner

/**
 * Reflection-based access to Compose semantics internals.
 * These APIs are not public and may change between Compose versions.
 */
internal object SemanticsAccess {

    /**
     * Depth-first pre-order walk: a parent comes before its descendants, and Compose views nested
     * inside other Compose views are also returned.
     */
    fun findComposeViews(view: View): List<AbstractComposeView> {
        val result = mutableListOf<AbstractComposeView>()
        if (view is AbstractComposeView) {
            result.add(view)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                result.addAll(findComposeViews(view.getChildAt(i)))
            }
        }
        return result
    }

    fun semanticsOwner(composeView: AbstractComposeView): SemanticsOwner? {
        return try {
            val inner = (if (composeView.childCount > 0) composeView.getChildAt(0) else null) ?: return null
            // Looks up a public method by name at runtime; a missing child, a missing method or an
            // owner of another type all end as null.
            val method = inner.javaClass.getMethod("getSemanticsOwner")
            method.invoke(inner) as? SemanticsOwner
        } catch (_: Exception) {
            null
        }
    }

    fun rootNode(composeView: AbstractComposeView): SemanticsNode? {
        return try {
            semanticsOwner(composeView)?.unmergedRootSemanticsNode
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Find all root semantics nodes from the view hierarchy.
     */
    fun rootNodes(rootView: View): List<SemanticsNode> {
        return findComposeViews(rootView).mapNotNull { rootNode(it) }
    }
}
