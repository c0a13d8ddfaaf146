/*
 * Renders the AI chat panel's empty state: an icon, a fixed-width title and description, optional
 * keystroke hints, and a link to chat history. chatEmptyState reads chat entities from the
 * database and lays out the column. It hands the hints to KeyStrokes, which walks the same
 * promotion list twice: once for keycaps in a right-aligned column and once for name and location
 * text beside it, with an 8dp gap after each entry in both.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entities

import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.compose.theme.theme
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKeys

import elnovia.ElnoviaContext
import elnovia.model.performAction
import elnovia.ui.components.ShortcutView
import elnovia.ui.text.AiLink
import elnovia.ui.withModifier

@Composable
fun ElnoviaContext.chatEmptyState(emptyState: AiChatEmptyState) {
  // only chats that have at least one component pointing at them
  val recentChats = AiChatEntity.all().filter {
    entities(ChatComponentEntity.ParentChatAttr, it).isNotEmpty()
  }
  BoxWithConstraints(Modifier.fillMaxSize()) {
    Column(Modifier.align(Alignment.CenterStart).padding(36.dp)) {
      Icon(IconKeys.Ai.assistant, size = DpSize(24.dp, 24.dp))
      Spacer(Modifier.height(20.dp))
      // The fixed 224dp width makes long titles and descriptions wrap instead of stretching across
      // the panel.
      Modifier.width(224.dp).withModifier {
        UiText(emptyState.title, style = TextStyleKeys.header3SemiBold, paragraphStyle = NoriaParagraphStyle.left)
      }
      Spacer(Modifier.height(2.dp))
      Modifier.width(224.dp).withModifier {
        UiText(emptyState.description,
               color = theme[ThemeKeys.textSecondary],
               style = TextStyleKeys.default,
               paragraphStyle = NoriaParagraphStyle.left)
      }
      // The gap is added only when there are hints, matching KeyStrokes returning early on an
      // empty list, so no stray space is left below the description.
      if (emptyState.promotion.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
      }
      KeyStrokes(emptyState.promotion)
      // The history link shows only when at least two chats have components; with 0 or 1 it is
      // hidden. With three such chats the label reads "Chats History (3)".
      if (recentChats.size >= 2) {
        Spacer(Modifier.height(20.dp))
        AiLink("Chats History (${recentChats.size})", onClick = {
          actionContext.performAction(AiActionIds.recentChats)
        })
      }
    }
  }
}

@Composable
internal fun ElnoviaContext.KeyStrokes(shortcuts: List<AiKeystrokePromotion>) {
  if (shortcuts.isEmpty()) return
  Row {
    Column(horizontalAlignment = Alignment.End) {
      shortcuts.forEach { promotion ->
        // strip stray leading/trailing "+" separators from multi-char keys
        val keyCaps = promotion.shortcutKeys(this@KeyStrokes).map {
          // Single-character keys are left alone so that a lone "+" key is not stripped to an
          // empty string, while "+Enter+" becomes "Enter".
          if (it.length > 1) {
            it.removePrefix("+").removeSuffix("+")
          }
          else it
        }
        ShortcutView(keyCaps)
        Spacer(Modifier.size(8.dp))
      }
    }
    Spacer(Modifier.size(4.dp))
    Column {
      shortcuts.forEach { promotion ->
        Row(Modifier.height(24.dp),
            verticalAlignment = Alignment.CenterVertically) {
          // Each text row has a fixed 24dp height with its content centered vertically; the
          // secondary color sets the location apart from the name.
          UiText(promotion.name, style = TextStyleKeys.default)
          Spacer(Modifier.width(4.dp))
          UiText(promotion.location, color = theme[ThemeKeys.textSecondary], style = TextStyleKeys.default)
        }
        Spacer(Modifier.size(8.dp))
      }
    }
  }
}
