/*
 * Renders a title string as a left-aligned paragraph in the semi-bold third-level header style,
 * packaged as a composable function of ElnoviaContext so callers can pass it as content.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle

import kotlin.jvm.internal.Lambda

import elnovia.ElnoviaContext

internal class AiScreenIconTitleContent(private val title: String) : Lambda<Unit>(1), @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext) {
    with(context) {
      UiText(
        title,
        textStyle = TextStyleKeys.header3SemiBold,
        textParagraphStyle = NoriaParagraphStyle.left,
      )
    }
  }
}
