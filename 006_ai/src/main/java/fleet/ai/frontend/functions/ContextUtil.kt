/*
 * Finds syntax-tree nodes near a document offset, renders nodes as indented text, and picks the
 * visible editor with the latest user action. findNode relies on getNearestNode to gather matching
 * candidates by descending only into the two closest children at each level. It then uses
 * getDistance to choose the single closest candidate.
 */
package fleet.ai.frontend.functions

import fleet.ai.frontend.api.SyntaxTreeNode
import fleet.common.document.EditorEntity
import fleet.frontend.editor.VisibleEditorEntity
import fleet.frontend.editor.getLayout
import kotlin.math.abs
import kotlin.math.min

/**
 * Editors with no layout or timestamp sort last, because nulls come last in a descending sort; the
 * result is null when no editor is visible.
 */
fun getCurrentOpenedEditor(): EditorEntity? {
    return VisibleEditorEntity.all()
        .map { it.editor }
        .sortedByDescending { getLayout(it)?.userActionTimestamp?.first }
        .firstOrNull()
}

fun findNode(
    node: SyntaxTreeNode,
    offset: Long,
    matchingLambda: (SyntaxTreeNode) -> Boolean,
): SyntaxTreeNode? {
    // The result is null when no candidate matches; among equally close candidates, the first
    // found wins.
    return getNearestNode(node, offset, matchingLambda).minByOrNull { getDistance(it, offset) }
}

private fun getNearestNode(
    node: SyntaxTreeNode,
    offset: Long,
    matchingLambda: (SyntaxTreeNode) -> Boolean,
): List<SyntaxTreeNode> {
    return when (node) {
        is SyntaxTreeNode.Class -> {
            // Only the two nearest children are explored, so a match inside a farther sibling is
            // never found; the sort is stable, so ties keep their source order.
            val matchedNodes = node.nodes
                .sortedBy { getDistance(it, offset) }
                .take(2)
                .flatMap { getNearestNode(it, offset, matchingLambda) }
            // The container is returned only when it matches and no descendant matched, so the
            // deepest match is preferred.
            matchedNodes + (if (matchingLambda(node) && matchedNodes.isEmpty()) {
                listOf(node)
            } else {
                emptyList()
            })
        }

        is SyntaxTreeNode.Field -> {
            if (matchingLambda(node)) {
                listOf(node)
            } else {
                emptyList()
            }
        }

        is SyntaxTreeNode.File -> {
            val matchedNodes = node.nodes
                .sortedBy { getDistance(it, offset) }
                .take(2)
                .flatMap { getNearestNode(it, offset, matchingLambda) }
            matchedNodes + (if (matchingLambda(node) && matchedNodes.isEmpty()) {
                listOf(node)
            } else {
                emptyList()
            })
        }

        is SyntaxTreeNode.Function -> {
            if (matchingLambda(node)) {
                listOf(node)
            } else {
                emptyList()
            }
        }
    }
}

private fun getDistance(node: SyntaxTreeNode, offset: Long): Long {
    // Both ends are inclusive, so offsets inside count as zero; for a node spanning 10..20, offset
    // 25 gives min(15, 5) = 5.
    return if (node.startOffset <= offset && offset <= node.endOffset) {
        0L
    } else {
        min(abs(node.startOffset - offset), abs(node.endOffset - offset))
    }
}

fun getFormattedContext(node: SyntaxTreeNode, includeFileName: Boolean = true): String {
    return when (node) {
        is SyntaxTreeNode.Class -> node.declaration +
                "\n${node.nodes.joinToString("\n\n") { getFormattedContext(it) }}".replace(
                    "\n",
                    "\n\t"
                )

        is SyntaxTreeNode.Field -> node.declaration
        is SyntaxTreeNode.File -> (if (includeFileName) {
            // With a null name the prefix becomes null and orEmpty drops it, leaving only the
            // child nodes.
            node.name?.let { "File name: " + it + "\n\n" }
        } else {
            null
        }).orEmpty() + node.nodes.joinToString("\n\n") { getFormattedContext(it) }

        is SyntaxTreeNode.Function -> node.declaration
    }
}
