@file:JvmName("AiAttachmentSymbolKt")

package fleet.ai.frontend.attachments

import com.intellij.psi.codeStyle.NameUtil
import fleet.common.document.DocumentEntity
import fleet.common.document.getDocumentFileEntity
import fleet.frontend.code.symbols.getDocumentSymbols
import fleet.frontend.ui.toMatcher

/**
 * A blank query or a missing document gives an empty list without searching.
 */
fun findSymbolsAttachments(document: DocumentEntity?, query: String, limit: Int): List<AiAttachmentSymbol> = if (document == null || query.isBlank()) {
  emptyList()
}
else {
  // The leading "*" lets the query match inside a name, not only at its start.
  val nameMatcher = NameUtil.buildMatcher("*$query", NameUtil.MatchingCaseSensitivity.FIRST_LETTER).toMatcher()
  document
    .getDocumentSymbols(nameMatcher, limit)
    .map { AiAttachmentSymbol(it, document, document.getDocumentFileEntity()?.fileAddress) }
}
