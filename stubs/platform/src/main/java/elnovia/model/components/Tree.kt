// Stand-in for the host's tree state: selected paths of keys.
package elnovia.model.components

data class TreePath(val key: Any, val parent: TreePath?)

data class TreeState(val selection: Set<TreePath> = emptySet(), val expanded: Set<TreePath> = emptySet())

/** How far a scroll goes to show its target. */
enum class ScrollKind { Exact, Visible }
