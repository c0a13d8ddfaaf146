/*
 * Wraps a workspace symbol from a document as an AI attachment and searches a document's symbols
 * by name. The popup, inlay, gray, link and tooltip values are all computed once, from the symbol
 * and the address, when the object is built. When it is appended, the code reads the file text and
 * syntax tree and takes the node found at the symbol's start offset. It adds that node's text to
 * the prompt as symbol content, or the symbol's navigation range when no node is found.
 */
package fleet.ai.frontend.attachments

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.FileContentType
import fleet.ai.frontend.api.getSyntaxTreeContext
import fleet.ai.frontend.api.getTextOfFile
import fleet.ai.frontend.api.SyntaxTreeNode
import fleet.ai.frontend.functions.findNode
import fleet.ai.frontend.markdown.InlineLinkInfo
import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.getName
import fleet.api.navigationRangeOptional
import fleet.common.document.DocumentEntity
import fleet.common.util.getFileOrDirectory
import fleet.frontend.icons.icon
import fleet.protocol.code.symbols.WorkspaceSymbol
import elnovia.model.ThemeKey
import com.intellij.psi.codeStyle.NameUtil
import fleet.common.document.getDocumentFileEntity
import fleet.frontend.code.symbols.getDocumentSymbols
import fleet.frontend.ui.toMatcher

class AiAttachmentSymbol(private val symbol: WorkspaceSymbol, private val document: DocumentEntity, val address: FileAddress?) : AiAttachment {
  override val popupIconKey: ThemeKey<String>? = icon(symbol.icon)
  override val key: Location get() = symbol.location
  override val popupText: String = symbol.presentableText ?: symbol.name
  override val inlayText: String = popupText
  /**
   * Gray text is the path components joined with "/", for example "src/Main.kt", and is null when
   * there is no address.
   */
  override val grayText: String? = address?.path?.components?.joinToString(separator = "/")
  override val markdownLink: String? = InlineLinkInfo.encodeToMarkdown(symbol.location)
  override val tooltipText: String? = getFileOrDirectory(symbol.location)?.path?.joinToString()?.let { "$it:$popupText" }

  override fun name(): String {
    return symbol.name
  }


  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    val filePath = address?.let { getName(it) } ?: "<temp document>"
    val rootNode: SyntaxTreeNode? = getSyntaxTreeContext(document, filePath)
    // Adds nothing when the text is null, blank, or starts with "error" in any case.
    val text = getTextOfFile(address).takeIf { !it.isNullOrBlank() && !it.startsWith("error", ignoreCase = true) } ?: return
    // Also returns silently when the location has no navigation range.
    val (startOffset, endOffset) = navigationRangeOptional(symbol.location) ?: return

    // The predicate accepts any node kind.
    val symbolNode = rootNode?.let { findNode(it, startOffset) { true } }

    // The node's span can cover the whole declaration, not just the navigation range. Either
    // offset pair must lie within the text, or substring throws.
    val symbolDeclarationText = if (symbolNode != null) {
      text.substring(symbolNode.startOffset.toInt(), symbolNode.endOffset.toInt())
    } else {
      text.substring(startOffset.toInt(), endOffset.toInt())
    }

    // FileAddress.INVALID is used when the document has no file address.
    contextBuilder.file(address ?: FileAddress.INVALID, FileContentType.Symbols, symbolDeclarationText)
  }
}

/**
 * Returns an empty list for a null document or a blank query.
 */
fun findSymbolsAttachments(document: DocumentEntity?, query: String, limit: Int): List<AiAttachmentSymbol> = if (document == null || query.isBlank()) {
  emptyList()
}
else {
  // The leading "*" lets the query match inside a name, not only at its start. Only the first
  // letter is matched case-sensitively.
  val nameMatcher = NameUtil.buildMatcher("*$query", NameUtil.MatchingCaseSensitivity.FIRST_LETTER).toMatcher()
  document
    .getDocumentSymbols(nameMatcher, limit)
    .map { AiAttachmentSymbol(it, document, document.getDocumentFileEntity()?.fileAddress) }
}
