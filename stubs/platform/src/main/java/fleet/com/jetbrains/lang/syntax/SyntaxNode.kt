// Stand-in for the host's syntax tree: nodes with a type, a text range and children.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType

class SyntaxNode(val type: IElementType, val startOffset: Long, val endOffset: Long, private val source: CharSequence) {
  internal var parentNode: SyntaxNode? = null
  internal val childNodes = mutableListOf<SyntaxNode>()

  val text: CharSequence get() = source.subSequence(startOffset.toInt(), endOffset.toInt())

  fun parent(): SyntaxNode? = parentNode

  /** The child of this node that [offset] is in. */
  fun childByOffset(offset: Long): SyntaxNode? = childNodes.firstOrNull { offset >= it.startOffset && offset < it.endOffset }

  override fun toString(): String = "$type[$startOffset,$endOffset)"
}

fun SyntaxNode.children(): Sequence<SyntaxNode> = childNodes.asSequence()

fun SyntaxNode.getLength(): Long = endOffset - startOffset

/** This node and its descendants in pre-order; a node the predicate rejects is skipped with its subtree. */
fun SyntaxNode.descendants(predicate: (SyntaxNode) -> Boolean = { true }): Sequence<SyntaxNode> = sequence {
  if (predicate(this@descendants)) {
    yield(this@descendants)
    for (child in childNodes) yieldAll(child.descendants(predicate))
  }
}

/** This node and its parents up to the root. */
fun SyntaxNode.ancestors(): Sequence<SyntaxNode> = generateSequence(this) { it.parent() }

fun SyntaxNode.findFirstChild(type: IElementType): SyntaxNode? = childNodes.firstOrNull { it.type == type }

/** The leaf whose range [start, end) holds the offset. */
fun SyntaxNode.leafByOffset(offset: Long): SyntaxNode? {
  if (offset < startOffset || offset >= endOffset) return null
  if (childNodes.isEmpty()) return this
  return childNodes.firstNotNullOfOrNull { it.leafByOffset(offset) }
}

fun SyntaxNode.lastLeaf(): SyntaxNode = childNodes.lastOrNull()?.lastLeaf() ?: this

/** The leaf just before this node. */
fun SyntaxNode.leafLeft(): SyntaxNode? {
  var node = this
  while (true) {
    val parent = node.parent() ?: return null
    val index = parent.childNodes.indexOf(node)
    if (index > 0) return parent.childNodes[index - 1].lastLeaf()
    node = parent
  }
}
