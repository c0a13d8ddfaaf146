// Stand-in for the host's document symbols: the classes and functions the plain parser finds in the document.
package fleet.frontend.code.symbols

import fleet.api.FileAddress
import fleet.api.SourceRange
import fleet.com.intellij.psi.CLikeTypes
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.common.document.DocumentEntity
import fleet.common.document.getDocumentFileEntity
import fleet.frontend.ui.TextMatcher
import fleet.protocol.code.symbols.WorkspaceSymbol

/** The first [limit] declarations whose names [matcher] matches, in text order. */
fun DocumentEntity.getDocumentSymbols(matcher: TextMatcher, limit: Int): List<WorkspaceSymbol> {
  val file = getDocumentFileEntity()?.fileAddress ?: FileAddress.INVALID
  fun declarations(node: SyntaxNode): Sequence<SyntaxNode> =
    (if (node.type == CLikeTypes.CLASS || node.type == CLikeTypes.FUNCTION) sequenceOf(node) else emptySequence()) + node.children().flatMap(::declarations)
  return declarations(FleetPsiParser().parse(text.toString())).mapNotNull { node ->
    val name = node.children().takeWhile { it.type != CLikeTypes.BLOCK && it.type != CLikeTypes.LPAR }.lastOrNull { it.type == CLikeTypes.IDENTIFIER }?.text?.toString()
    val kind = if (node.type == CLikeTypes.CLASS) "class" else "function"
    name?.takeIf { matcher.matchingRanges(it) != null }?.let { WorkspaceSymbol(it, null, "symbols/$kind", SourceRange(file, node.startOffset until node.endOffset)) }
  }.take(limit).toList()
}
