/*
 * Exposes a snippet document's presentable language name as a no-argument function for memo, and
 * it may return null.
 */
package fleet.ai.frontend.view

import fleet.ai.common.ext.presentableLanguageName
import fleet.ai.frontend.api.internal.AiChatSnippetEntity


internal class LanguageNameMemo(private val chatSnippetEntity: AiChatSnippetEntity) : () -> String? {
  override operator fun invoke(): String? {
    return chatSnippetEntity.document.presentableLanguageName
  }
}
