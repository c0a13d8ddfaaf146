/*
 * Extension helpers for SyntaxNode trees: walking descendants with a pruning predicate, finding
 * the deepest node that holds an offset, climbing to the root or testing ancestors against token
 * sets, and turning text and offsets into plain Kotlin types. Offsets are half-open ranges, so the
 * start is inside and the end is not.
 */
package ai.grazie.code.insight.psi

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.ParentAwareTokenSet
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

/**
 * The node is visited before the filter is tested, so a node the filter rejects is still visited;
 * only its children are skipped.
 */
fun SyntaxNode.visitDescendants(filtering: (SyntaxNode) -> Boolean = { true }, visit: (SyntaxNode) -> Unit) {
    visit(this)

    if (filtering(this))
        children().forEach { it.visitDescendants(filtering, visit) }
}

fun SyntaxNode.findLeaf(offset: Int): SyntaxNode? {
    // With a node spanning 3 until 5, offset 5 is outside because the end is exclusive.
    if (children().none()) return if (offset.isInside(this)) this else null

    // If no child holds the offset, as in a gap between children, the result is null rather than
    // this node.
    val child = children().firstOrNull { offset.isInside(it) }
    return child?.findLeaf(offset)
}

val SyntaxNode.isRoot: Boolean get() = parent() == null

fun SyntaxNode.findRoot(): SyntaxNode {
    var node: SyntaxNode = this
    while (!node.isRoot) {
        // The assertion holds because isRoot is false only when parent() is non-null.
        node = node.parent()!!
    }
    return node
}

infix fun Int.isInside(node: SyntaxNode) = node.startOffset <= this && this < node.endOffset

fun SyntaxNode.isInside(node: SyntaxNode) = node.startOffset <= startOffset && endOffset <= node.endOffset

/**
 * Tests this node and then each ancestor; a null receiver gives false.
 */
fun SyntaxNode?.isInheritorOfAny(elementTypes: TokenSet): Boolean {
    var node: SyntaxNode? = this

    while (node != null) {
        if (node.elementTypeIn(elementTypes)) return true

        node = node.parent()
    }

    return false
}

fun SyntaxNode?.elementTypeIn(tokenSet: TokenSet): Boolean {
    // A type that is not an IElementType counts as no match.
    return this?.type?.let { it is IElementType && it in tokenSet } ?: false
}

fun SyntaxNode?.elementTypeIn(tokenSet: ParentAwareTokenSet): Boolean {
    return this?.type?.let { it is IElementType && it in tokenSet } ?: false
}

val SyntaxNode.textAsStr: String get() = text.toString()

val SyntaxNode.startOffsetAsInt: Int get() = startOffset.toInt()

val SyntaxNode.endOffsetAsInt: Int get() = endOffset.toInt()
