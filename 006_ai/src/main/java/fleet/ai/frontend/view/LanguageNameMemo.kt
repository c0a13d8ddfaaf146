package fleet.ai.frontend.view

import fleet.ai.common.ext.getPresentableLanguageName
import fleet.ai.frontend.api.internal.AiChatSnippetEntity

import elnovia.ElnoviaContext

/**
 * Yields null when the document has no presentable language name, so the header omits the label.
 */
private class LanguageNameMemo(private val chatSnippetEntity: AiChatSnippetEntity) : (ElnoviaContext)->String? {
  override operator fun invoke(context: ElnoviaContext): String? {
    return chatSnippetEntity.document.getPresentableLanguageName()
  }
}
