/*
 * Defines what every item attached to an AI chat prompt must provide. Each item is shown as an
 * inlay placed before its range, supplies texts and theme keys for its popup and inlay, and writes
 * its content into a prompt context builder when asked.
 */
package fleet.ai.frontend.attachments

import andel.lines.Inlay
import androidx.compose.ui.graphics.Color
import fleet.ai.common.PromptContextAppender
import fleet.ai.common.PromptContextBuilder
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.keys.ThemeKeys
import elnovia.model.ThemeKey

sealed interface AiAttachment : Inlay, PromptContextAppender {
  fun name(): String

  override fun getBinding(): Inlay.Binding {
    return Inlay.Binding.BeforeRange
  }

  val popupText: String
  val popupIconKey: ThemeKey<String>?
  val inlayText: String
  /**
   * The inlay icon, text colour and background fall back to the popup icon and the default theme
   * keys unless an implementation overrides them.
   */
  val inlayIconKey: ThemeKey<String>? get() = popupIconKey
  val textColor: ThemeKey<Color> get() = ThemeKeys.textPrimary
  val bgColor: ThemeKey<Color> get() = AiThemeKeys.aiAttachmentBackgroundDefault

  val tooltipText: String?

  val markdownLink: String?
  val contentFetchingProgressText: String? get() = null
  val grayText: String?

  override suspend fun appendContext(contextBuilder: PromptContextBuilder)

  val key: Any
}
