/*
 * Builds the main body of the license-choice screen: themed annotated text, the features promo,
 * and a horizontally centered column filled by ChooseLicenseColumnContent.
 * ChooseLicenseAnnotatedText builds the text around the icon tag, and the inline content map binds
 * that same tag to ChooseLicenseInlineContent, so both must be given one string.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment

import fleet.compose.theme.LocalTheme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.components.inlineContentElement
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle

internal object ChooseLicenseMainContent : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(aiMainContentColumn: ColumnScope) {
    val theme = with(aiMainContentColumn) { LocalTheme.current }

    // Placeholder in the text that is rendered as the assistant icon
    val aiIconTag = "[aiIcon]"

    // Single-entry map from the tag name to the composable that draws the icon; UiText below
    // receives it as inlineContent.
    val inlineContent = mapOf(
      aiMainContentColumn.inlineContentElement(
        name = aiIconTag,
        content = { ChooseLicenseInlineContent(this, it) }
      ),
    )

    aiMainContentColumn.UiText(
      text = aiMainContentColumn.buildThemedAnnotatedString(ChooseLicenseAnnotatedText(theme, aiIconTag)),
      style = TextStyleKeys.defaultMultiline,
      paragraphStyle = NoriaParagraphStyle.multiline,
      inlineContent = inlineContent
    )
    aiMainContentColumn.featuresPromo()
    aiMainContentColumn.Column(
      horizontalAlignment = Alignment.CenterHorizontally,
      content = { ChooseLicenseColumnContent(this) }
    )
  }
}
