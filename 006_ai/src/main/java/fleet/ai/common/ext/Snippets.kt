package fleet.ai.common.ext

import andel.editor.Document
import andel.text.Text
import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.api.workspace.document.LanguageId
import fleet.common.document.DocumentEntity
import fleet.kernel.SharedChangeScope
import fleet.kernel.withKey
import fleet.util.UID

/** A snippet of a message, [content] in a document of the snippet's [language]. */
fun SharedChangeScope.createSnippet(identity: Int, message: ChatMessageEntity?, language: String?, content: String): AiChatSnippetEntity {
  val document = new(DocumentEntity) {
    it[DocumentEntity.documentAttr] = Document(Text.fromString(content))
    it[DocumentEntity.languageIdAttr] = language?.let { name -> LanguageId(name.lowercase()) }
  }
  return withKey(UID.random()) {
    new(AiChatSnippetEntity) {
      it[AiChatSnippetEntity.documentAttr] = document
      it[AiChatSnippetEntity.identityAttr] = identity
      it[AiChatSnippetEntity.chatMessageAttr] = message
    }
  }
}
