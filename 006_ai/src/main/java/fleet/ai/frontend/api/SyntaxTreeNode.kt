package fleet.ai.frontend.api

import fleet.ast.documentAST
import fleet.com.intellij.psi.CLikeTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.common.document.DocumentEntity
import fleet.common.document.languageId

/** The declarations of a file: its classes with their members, functions and fields, each with its offsets. */
sealed class SyntaxTreeNode {
  abstract val startOffset: Long
  abstract val endOffset: Long

  data class File(val name: String?, val nodes: List<SyntaxTreeNode>, override val startOffset: Long, override val endOffset: Long) : SyntaxTreeNode()

  /** [declaration] is the class header, up to its body. */
  data class Class(val declaration: String, val nodes: List<SyntaxTreeNode>, override val startOffset: Long, override val endOffset: Long) : SyntaxTreeNode()

  /** [declaration] is the signature, up to the body. */
  data class Function(val declaration: String, override val startOffset: Long, override val endOffset: Long) : SyntaxTreeNode()

  data class Field(val declaration: String, override val startOffset: Long, override val endOffset: Long) : SyntaxTreeNode()
}

private val fieldKeywords = setOf("val", "var", "const", "let")

/** The declarations of the document as a file named [docName]; null when the document has no language to parse it by. */
fun getSyntaxTreeContext(document: DocumentEntity, docName: String): SyntaxTreeNode? {
  val language = document.languageId ?: return null
  val text = document.text.toString()
  val root = documentAST(document.document, language.id).root()
  return SyntaxTreeNode.File(docName, declarations(root, text), 0, text.length.toLong())
}

private fun declarations(container: SyntaxNode, text: String): List<SyntaxTreeNode> = container.children().mapNotNull { node ->
  val body = node.children().lastOrNull()?.takeIf { it.type == CLikeTypes.BLOCK }
  val header = text.substring(node.startOffset.toInt(), (body?.startOffset ?: node.endOffset).toInt()).trim()
  when {
    node.type == CLikeTypes.CLASS ->
      SyntaxTreeNode.Class(header, body?.let { declarations(it, text) }.orEmpty(), node.startOffset, node.endOffset)
    node.type == CLikeTypes.FUNCTION -> SyntaxTreeNode.Function(header, node.startOffset, node.endOffset)
    node.type == CLikeTypes.KEYWORD && node.text.toString() in fieldKeywords -> {
      val start = text.lastIndexOf('\n', node.startOffset.toInt() - 1) + 1
      val end = text.indexOf('\n', node.endOffset.toInt()).let { if (it < 0) text.length else it }
      SyntaxTreeNode.Field(text.substring(start, end).trim(), start.toLong(), end.toLong())
    }
    else -> null
  }
}.toList()
