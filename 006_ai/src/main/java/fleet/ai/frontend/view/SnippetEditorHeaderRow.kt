/*
 * Builds the header row above a snippet editor: the snippet's language name in the secondary text
 * colour, then a remove button that fires CommonTrigger.Cancel. snippetHeaderRow runs the class
 * against the caller's RowScope.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.internal.AiChatSnippetEntity
import fleet.compose.theme.theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.ActionGhostButton

import elnovia.memo
import elnovia.model.CommonTrigger

@Composable
internal fun RowScope.snippetHeaderRow(chatSnippetEntity: AiChatSnippetEntity) = SnippetEditorHeaderRow(chatSnippetEntity)(this)

private class SnippetEditorHeaderRow(private val chatSnippetEntity: AiChatSnippetEntity) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(rowScope: RowScope) {
    with(rowScope) {
      // memo evaluates LanguageNameMemo, which reads the document's presentable language name.
      val languageName = memo(LanguageNameMemo(chatSnippetEntity))
      // When the name is null, neither the label nor its spacer appears. Otherwise, weight(1f)
      // lets the label fill the free width and pushes the button to the end of the row.
      languageName?.let { name ->
        UiText(
          name,
          theme[ThemeKeys.textSecondary],
          modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(4.dp))
      }
      ActionGhostButton(
        CommonTrigger.Cancel,
        IconKeys.close,
        "Remove Snippet"
      )
    }
  }
}
