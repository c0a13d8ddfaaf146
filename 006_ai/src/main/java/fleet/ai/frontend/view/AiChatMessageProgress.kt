/*
 * Shows a persistent progress chunk of a chat message. While the chunk is unfinished its text goes
 * through renderProgressText. Once it is finished, a checkmark and the markdown text take its
 * place, both in the secondary text color.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.markdown.markdownToAnnotatedString
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme
import fleet.frontend.icons.IconKeys
import elnovia.ElnoviaContext

@Composable
fun ElnoviaContext.renderPersistentProgress(chunk: ChatMessageChunk.Function.PersistentProgress) {
  if (!chunk.finished) {
    renderProgressText(chunk.text)
  } else {
    // The finished state draws the checkmark and the text side by side in a row, with an 8dp gap
    // between them.
    Row {
      Icon(
        key = IconKeys.checkmark,
        colorMap = mapOf(
          "icon" to theme[ThemeKeys.textSecondary]
        )
      )
      Spacer(Modifier.width(8.dp))
      // The theme is patched so that textPrimary resolves to the textSecondary color, which makes
      // the markdown's default text as muted as the icon.
      UiText(
        textAnnotated = markdownToAnnotatedString(
          chunk.text,
          theme.patch(ThemeKeys.textPrimary to theme[ThemeKeys.textSecondary])
        ),
        paragraphStyle = NoriaParagraphStyle.multiline,
        textSpec = TextStyleKeys.defaultMultiline
      )
    }
  }
}
