/*
 * Renders a description as a left-aligned paragraph in the default text style, colored with the
 * theme's secondary text color, packaged as a composable function of ElnoviaContext.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.ui.text.AnnotatedString

import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme

import kotlin.jvm.internal.Lambda

import elnovia.ElnoviaContext
import elnovia.ReadScope

internal class AiScreenIconDescriptionContent(private val description: AnnotatedString) : Lambda<Unit>(1), @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext) {
    with(context) {
      // The color lookup casts the context to ReadScope, so a context that is not also a ReadScope
      // throws ClassCastException.
      UiText(
        text = description,
        textStyle = TextStyleKeys.default,
        color = (context as ReadScope).theme.get(ThemeKeys.textSecondary),
        textParagraphStyle = NoriaParagraphStyle.left,
      )
    }
  }
}
