/*
 * Lays out one attached snippet as a horizontal row with an optional icon, a name label and a
 * remove button, separated by small spacers. simpleSnippetRow builds a SimpleSnippetAttachmentRow
 * and invokes it with the caller's RowScope, so these elements join the caller's row rather than a
 * new one.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.ai.common.AiChatSnippetAttach
import fleet.ai.frontend.api.internal.ChatSnippetAttachmentEntity
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.ghostButtonStyle
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.ActionGhostButton

import elnovia.model.CommonTrigger
import elnovia.model.ThemeKey

@Composable
internal fun RowScope.simpleSnippetRow(entity: ChatSnippetAttachmentEntity, attachment: AiChatSnippetAttach) = SimpleSnippetAttachmentRow(entity, attachment)(this)

private class SimpleSnippetAttachmentRow(
  private val entity: ChatSnippetAttachmentEntity,
  private val attachment: AiChatSnippetAttach,
) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(rowScope: RowScope) {
    with(rowScope) {
      Spacer(Modifier.width(2.dp))

      // With no icon key, no icon is drawn, but both 2 dp spacers still appear.
      entity.iconKey?.let { icon ->
        Icon(
          ThemeKey(icon),
          DpSize(16.dp, 16.dp),
        )
      }
      Spacer(Modifier.width(2.dp))
      UiText(
        attachment.presentableName + (if (entity.attachment.wholeFile) "" else ":${entity.attachment.line}"),
      )
      Spacer(Modifier.width(4.dp))
      // The button fires CommonTrigger.Cancel, and nonFocusable keeps it out of keyboard focus.
      ActionGhostButton(
        CommonTrigger.Cancel,
        ghostButtonStyle(),
        IconKeys.close,
        "Remove Snippet",
        modifier = Modifier.nonFocusable(),
      )
      Spacer(Modifier.width(2.dp))
    }
  }
}
