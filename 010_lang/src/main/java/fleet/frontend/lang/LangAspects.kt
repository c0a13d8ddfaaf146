package fleet.frontend.lang

import andel.editor.Document
import andel.text.TextRange
import elnovia.model.components.editor.BraceMatcher
import elnovia.model.components.editor.ClosingPair
import fleet.ast.AST
import fleet.com.intellij.psi.CLikeTypes
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.frontend.lang.aspects.NodeAspectProvider
import fleet.frontend.lang.aspects.NodeAspects
import fleet.common.document.locationFileAddress
import fleet.common.document.languageId
import fleet.util.CancellationToken

enum class IndentingMode { ADJUST_ON_ENTER }

/** Keys an aspect of the nodes of one element type. */
data class NodeAspectKey(val aspectId: String, val elementType: IElementType)

/** Receives the node aspects a part declares. */
class AspectsRegistrar {
  fun register(key: NodeAspectKey, factory: () -> Any) = NodeAspects.register(key.aspectId, key.elementType, factory)
}

/** The whitespace aspect's value for whitespace nodes. */
object WhitespaceNodeType

/** How a node shows in structure views such as the navigation bar. */
interface PresentableNodeAspect {
  fun isFileStructureElement(node: SyntaxNode): Boolean
  fun presentableName(node: SyntaxNode): String?

  companion object {
    const val Id = "presentable"
  }
}

/** Class and function declarations of the C-like languages, shown by their names. */
object DeclarationPresentation : PresentableNodeAspect {
  override fun isFileStructureElement(node: SyntaxNode): Boolean = node.type == CLikeTypes.CLASS || node.type == CLikeTypes.FUNCTION

  // The name before the parameter list, else the first name after the keyword.
  override fun presentableName(node: SyntaxNode): String? {
    val head = node.children().takeWhile { it.type != CLikeTypes.BLOCK }.filter { it.type != TokenType.WHITE_SPACE }.toList()
    val lpar = head.indexOfFirst { it.type == CLikeTypes.LPAR }
    val beforeParameters = head.getOrNull(lpar - 1)?.takeIf { lpar > 0 && it.type == CLikeTypes.IDENTIFIER }
    val keyword = head.indexOfFirst { it.type == CLikeTypes.KEYWORD && it.text.toString() in setOf("class", "interface", "object", "enum", "fun") }
    return (beforeParameters ?: head.drop(keyword + 1).firstOrNull { it.type == CLikeTypes.IDENTIFIER })?.text?.toString()
  }
}

private val bracePairs = mapOf("(" to ")", "[" to "]", "{" to "}")

/** Matches the brace leaves of a syntax tree; braces inside strings and comments are not leaves of their own. */
private object SyntaxBraceMatcher : BraceMatcher<AST<*>> {
  private fun leaves(tree: AST<*>) = tree.root().descendants().filter { it.children().none() }.toList()

  private fun braceAt(tree: AST<*>, offset: Long): SyntaxNode? =
    tree.root().leafByOffset(offset)?.takeIf { it.text.toString().let { t -> t in bracePairs.keys || t in bracePairs.values } }

  private fun SyntaxNode.range() = TextRange(startOffset, endOffset)

  override fun findBraces(tree: AST<*>?, offset: Long, lookBehind: Boolean, cancellationToken: CancellationToken): List<TextRange> {
    tree ?: return emptyList()
    val brace = braceAt(tree, offset) ?: (if (lookBehind) braceAt(tree, offset - 1) else null) ?: return emptyList()
    val text = brace.text.toString()
    val leaves = leaves(tree)
    val index = leaves.indexOf(brace)
    val left = text in bracePairs.keys
    val open = if (left) text else bracePairs.entries.first { it.value == text }.key
    val close = bracePairs.getValue(open)
    var depth = 0
    val order = if (left) (index until leaves.size) else (index downTo 0)
    for (i in order) {
      when (leaves[i].text.toString()) {
        text -> depth++
        if (left) close else open -> if (--depth == 0) return listOf(brace.range(), leaves[i].range())
      }
    }
    return emptyList()
  }

  override fun isLeftBrace(brace: String): Boolean = brace in bracePairs.keys

  override fun suggestClosingPair(tree: AST<*>?, offset: Long, leftBrace: String, cancellationToken: CancellationToken, aspects: NodeAspectProvider) =
    ClosingPair(bracePairs[leftBrace])

  override fun findLeftmostLBrace(tree: AST<*>?, offset: Long, cancellationToken: CancellationToken): TextRange? {
    tree ?: return null
    val brace = braceAt(tree, offset)?.takeIf { isLeftBrace(it.text.toString()) } ?: return null
    val leaves = leaves(tree).filter { it.type != TokenType.WHITE_SPACE }
    var i = leaves.indexOf(brace)
    while (i > 0 && leaves[i - 1].text.toString() == brace.text.toString()) i--
    return leaves[i].range()
  }
}

fun getBraceMatcher(document: Document): BraceMatcher<AST<*>> = SyntaxBraceMatcher

/** Gives the document the language and media type of its file, so that its syntax tree can be built. */
fun com.jetbrains.rhizomedb.ChangeScope.initSyntax(document: fleet.common.document.DocumentEntity) {
  val file = document.locationFileAddress ?: return
  document[fleet.common.document.DocumentEntity.languageIdAttr] = fleet.api.workspace.document.LanguageId(fleet.common.language.detectLanguage(file))
  document[fleet.common.document.DocumentEntity.mediaTypeAttr] = fleet.common.language.detectMediaType(file).firstOrNull()
}

/** The syntax tree of a document, as it is when asked for. */
class DocumentSyntax(private val document: fleet.common.document.DocumentEntity) {
  fun getActualAst(): AST<SyntaxNode> = fleet.ast.documentAST(document.document, document.languageId?.id ?: "text")
}

/** The syntax of the document at [offset]; the plain parser gives one tree for the whole text. */
fun astAtOffset(document: fleet.common.document.DocumentEntity, offset: Long): DocumentSyntax? = DocumentSyntax(document)
