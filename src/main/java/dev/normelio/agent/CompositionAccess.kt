package dev.normelio.agent

import androidx.compose.runtime.Composition
import androidx.compose.ui.platform.AbstractComposeView
import android.view.View

/**
 * Locates Compose compositions reflectively through private fields and
 * getters.
 */
object CompositionAccess {

    /**
     * All compositions reachable from [rootView]: each Compose view's own
     * composition and every composition known to the same Recomposer,
     * root compositions first. Everything is accessed reflectively.
     */
    fun allCompositions(rootView: View): List<CompositionRef> {
        // Removes duplicates when several views lead to the same Recomposer, keeping the order of
        // first discovery.
        val seen = LinkedHashMap<Any, CompositionRef>()
        for (view in SemanticsAccess.findComposeViews(rootView)) {
            val own = compositionOf(view) ?: continue
            val fromRecomposer = knownCompositionsVia(own)
            // If the Recomposer cannot be reached, only the view's own composition is listed.
            val candidates = if (fromRecomposer.isEmpty()) listOf(own) else fromRecomposer
            for (c in candidates) {
                seen.getOrPut(c) {
                    CompositionRef(c, isRoot(c), c.javaClass.simpleName + "@" + Integer.toHexString(System.identityHashCode(c)))
                }
            }
        }
        // The sort is stable, so roots come first and discovery order holds within each group.
        return seen.values.sortedByDescending { it.isRoot }
    }

    fun compositionOf(composeView: AbstractComposeView): Any? {
        val direct = try {
            // The composition is held by AbstractComposeView's own private field, whatever the
            // subclass; it is the one typed Composition, not the parent CompositionContext.
            AbstractComposeView::class.java.declaredFields
                .firstOrNull { it.type == Composition::class.java }?.apply { isAccessible = true }
                ?.get(composeView)
        } catch (_: Exception) {
            null
        }
        // Fall back to the getComposition getter, then unwrap the result.
        return (direct ?: try {
            // getMethod finds public methods only.
            composeView.javaClass.getMethod("getComposition").invoke(composeView)
        } catch (_: Exception) {
            null
        })?.let(::unwrap)
    }

    data class CompositionRef(val composition: Any, val isRoot: Boolean, val id: String)

    /** A wrapper's `original` field holds the real composition; anything else is returned as is. */
    private fun unwrap(composition: Any): Any {
        return try {
            // A null `original` falls back to the wrapper itself.
            composition.javaClass.getDeclaredField("original").apply { isAccessible = true }
                .get(composition) ?: composition
        } catch (_: Exception) {
            composition
        }
    }

    /**
     * Compositions sharing this composition's Recomposer, found by following
     * the `parent` chain to the Recomposer, which holds `_knownCompositions`.
     */
    private fun knownCompositionsVia(composition: Any): List<Any> {
        return try {
            val parent = composition.javaClass.getDeclaredField("parent").apply { isAccessible = true }.get(composition)
            // parent is either the Recomposer or another composition context.
            val recomposer = parent?.let { resolveRecomposer(it) } ?: return emptyList()
            val known = recomposer.javaClass.getDeclaredField("_knownCompositions")
                .apply { isAccessible = true }.get(recomposer) as? List<*> ?: return emptyList()
            // Entries are unwrapped like compositionOf's result, so the same composition maps to
            // one key in `seen`.
            known.filterNotNull().map { unwrap(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun resolveRecomposer(context: Any): Any? {
        val name = context.javaClass.name
        // The Recomposer is recognised only by its class-name suffix.
        if (name.endsWith("Recomposer")) return context
        // Otherwise follow the owning composition's parent.
        return try {
            val up = context.javaClass.getDeclaredField("composition").apply { isAccessible = true }.get(context)
                ?: return null
            val parent = up.javaClass.getDeclaredField("parent").apply { isAccessible = true }.get(up) ?: return null
            // This stops when a parent points straight back to the context it came from.
            if (parent === context) null else resolveRecomposer(parent)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing or unreadable field counts as not a root.
     */
    private fun isRoot(composition: Any): Boolean = try {
        composition.javaClass.getDeclaredField("isRoot").apply { isAccessible = true }.getBoolean(composition)
    } catch (_: Exception) {
        false
    }

    /** The slot table of a composition — obtained through a parameterless
     *  getter whose name starts with `getSlotTable` (covers mangled names)
     *  or, failing that, the `slotTable` field. */
    fun slotTableOf(composition: Any): Any? {
        val viaGetter = try {
            // `methods` lists public methods, including inherited ones.
            composition.javaClass.methods
                .firstOrNull { it.name.startsWith("getSlotTable") && it.parameterCount == 0 }
                ?.apply { isAccessible = true }
                ?.invoke(composition)
        } catch (_: Exception) {
            null
        }
        return viaGetter ?: try {
            composition.javaClass.getDeclaredField("slotTable")
                .apply { isAccessible = true }.get(composition)
        } catch (_: Exception) {
            null
        }
    }

    /** The SlotTable's `slots` array, or null if it is missing or not an array. */
    fun slotsOf(slotTable: Any): Array<Any?>? {
        return try {
            slotTable.javaClass.getDeclaredField("slots").apply { isAccessible = true }.get(slotTable)
                as? Array<Any?>
        } catch (_: Exception) {
            null
        }
    }
}
