// Stand-in for the host's quote handling over the plain parser's string literals.
package fleet.frontend.lang.quoteHandler

import andel.editor.Document
import andel.text.Text
import fleet.ast.AST
import fleet.com.intellij.psi.CLikeTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.com.jetbrains.lang.syntax.leafByOffset

/**
 * Quote checks read only the syntax-tree leaf at an offset and that leaf's string-literal parent.
 * Without a tree, every check is false and the closing quote is a double quote.
 */
class QuoteHandler(val quotes: String = "\"'`")

fun getQuoteHandlers(document: Document): List<QuoteHandler> = listOf(QuoteHandler())

private fun leaf(offset: Long, ast: AST<*>?): SyntaxNode? = ast?.root()?.leafByOffset(offset)

fun isOpeningQuote(handlers: List<QuoteHandler>, offset: Long, text: Text, ast: AST<*>?): Boolean =
  leaf(offset, ast)?.type == CLikeTypes.OPEN_QUOTE

fun isClosingQuote(handlers: List<QuoteHandler>, offset: Long, text: Text, ast: AST<*>?): Boolean =
  leaf(offset, ast)?.type == CLikeTypes.CLOSING_QUOTE

/** The literal opened at [offset] runs to its line's end without a closing quote. */
fun missingClosingQuote(handlers: List<QuoteHandler>, offset: Long, text: Text, ast: AST<*>?): Boolean =
  leaf(offset, ast)?.parent()?.let { literal -> literal.type == CLikeTypes.STRING_LITERAL && literal.lastLeaf().type != CLikeTypes.CLOSING_QUOTE } ?: false

fun getClosingQuote(handlers: List<QuoteHandler>, offset: Long, text: Text, ast: AST<*>?): String =
  leaf(offset, ast)?.text?.toString() ?: "\""

fun isInsideLiteral(handlers: List<QuoteHandler>, offset: Long, text: Text, ast: AST<*>?): Boolean {
  val node = leaf(offset, ast) ?: leaf(offset - 1, ast) ?: return false
  return node.parent()?.type == CLikeTypes.STRING_LITERAL && node.type != CLikeTypes.OPEN_QUOTE
}
