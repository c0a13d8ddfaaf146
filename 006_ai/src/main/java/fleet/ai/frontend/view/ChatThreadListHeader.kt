/*
 * Draws the content of a header row. The content is an "AI Chats" title and a nested row of three
 * ghost icon buttons for add, notifications and settings, with 8 dp between them. It is a
 * composable function object that takes the caller's RowScope, so the title and the button row
 * become children of the caller's own row. Each button's onClick is an empty lambda.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.icons.IconKeys

internal object ChatThreadListHeader : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(rowScope: RowScope) {
    with(rowScope) {
      UiText(text = "AI Chats", style = TextStyleKeys.header2SemiBold)
      Row {
        GhostButton(onClick = {}, icon = IconKeys.add, style = ghostButtonStyle())
        // Spacers go only between buttons, so there is no gap after the settings button.
        Spacer(Modifier.width(8.dp))
        GhostButton(onClick = {}, icon = IconKeys.notifications, style = ghostButtonStyle())
        Spacer(Modifier.width(8.dp))
        GhostButton(onClick = {}, icon = IconKeys.settings, style = ghostButtonStyle())
      }
    }
  }
}
