// Stand-in for the host's syntax trees of documents: the document's text parsed by the plain C-like parser.
package fleet.ast

import andel.editor.Document
import andel.editor.MutableEditor
import andel.text.Text
import andel.text.TextRange
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.util.WeakHashMap

class AST<T>(val text: Text, private val root: SyntaxNode) {
  fun root(): SyntaxNode = root
}

private val trees = WeakHashMap<Document, AST<SyntaxNode>>()

/** The tree of the document's current text, parsed again after each edit. */
fun documentAST(document: Document, language: String = "kotlin"): AST<SyntaxNode> = synchronized(trees) {
  trees[document]?.takeIf { it.text == document.text }
    ?: AST<SyntaxNode>(document.text, parse2(FleetPsiParser(language), document.text.toString())).also { trees[document] = it }
}

@JvmName("getActualASTOf")
suspend fun getActualAST(editor: MutableEditor): AST<*>? = documentAST(editor.document, editor.language)

suspend fun MutableEditor.getActualAST(): AST<*>? = documentAST(document, language)

fun SyntaxNode.getTextRange(): TextRange = TextRange(startOffset, endOffset)

/** A node together with one of its aspects. */
interface NodeWithAspect<A> {
  val node: SyntaxNode
  val aspect: A
}

object WhitespaceNodeAspect {
  const val Id = "whitespace"
}
