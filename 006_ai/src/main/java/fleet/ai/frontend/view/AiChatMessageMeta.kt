/*
 * Compose views for the status metadata shown with AI chat messages: a progress row with a spinner
 * and muted markdown text, plus error and warning banners. renderError and renderWarning both hand
 * off to the private renderMessage and differ only in the theme keys for fill, border and icon.
 * renderMessage draws a bordered, rounded box with an icon and a markdown title and description.
 * When the description matches the access-prohibited message it adds a login action button, and in
 * internal mode it adds a copy link and a scrollable view of the raw content. renderInfoBlock
 * wraps a composable block in a padded row and column.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.HTTPExceptionMessages
import fleet.ai.frontend.markdown.markdownToAnnotatedString
import fleet.ai.frontend.markdown.simpleMarkdown
import fleet.authentication.AuthenticationActionId
import fleet.compose.foundation.text.selection.NoriaSelectionContainer
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.ai.aiButtonStyle
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.LocalPluginScope
import fleet.frontend.isInternalMode
import fleet.frontend.clipboard.putToClipboard
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.actionButton
import fleet.kernel.saga

import elnovia.ElnoviaContext
import elnovia.model.ThemeKey
import elnovia.ui.withModifier
import elnovia.ui.components.ScrollBarVisibility
import elnovia.ui.components.scroll
import elnovia.ui.core.ScrollDirection
import elnovia.ui.loop.LocalWindowManager
import elnovia.ui.text.Link

@Composable
internal fun Any.renderProgressText(progressMessage: String, modifier: Modifier = Modifier) {
  // Sets the default cursor as the hover icon for the whole row.
  Row(modifier.pointerHoverIcon(PointerIcon.Default)) {
    ProgressSpinner(color = theme[ThemeKeys.textSecondary])
    Spacer(Modifier.width(4.dp))
    // Puts the progress text inside a selection container so the user can select and copy it.
    NoriaSelectionContainer {
      // Primary text inside the markdown is rendered with the secondary color
      UiText(markdownToAnnotatedString(progressMessage,
                                       theme.patch(ThemeKeys.textPrimary to theme[ThemeKeys.textSecondary])),
             color = theme[ThemeKeys.textSecondary],
             textStyle = TextStyleKeys.defaultMultiline,
             paragraphStyle = NoriaParagraphStyle.multiline)
    }
  }
}

@Composable
internal fun Any.renderError(error: ChatMessageMeta.Error, useSmallGap: Boolean) {
  // The error's originalContent becomes renderMessage's content, which is shown only in internal
  // mode and only when it is non-null.
  renderMessage(error.title, error.description, error.originalContent, AiThemeKeys.aiErrorFill,
                AiThemeKeys.aiErrorBorder, IconKeys.error, useSmallGap)
}

@Composable
internal fun Any.renderWarning(warning: ChatMessageMeta.Warning, useSmallGap: Boolean) {
  renderMessage(warning.title, warning.description, warning.originalContent, AiThemeKeys.aiWarningFill,
                AiThemeKeys.aiWarningBorder, IconKeys.warning, useSmallGap)
}


@Composable
private fun Any.renderMessage(title: String, description: String, content: String?,
                                       fillKey: ThemeKey<Color>,
                                       borderKey: ThemeKey<Color>,
                                       icon: ThemeKey<String>,
                                       useSmallGap: Boolean) {
  // Space above the banner is 8dp when useSmallGap is true and 12dp otherwise.
  val gap = if (useSmallGap) 8.dp else 12.dp
  // Modifier order matters: the top padding comes before surface, so the gap sits outside the fill
  // and border, while the trailing padding (16dp horizontal, 8dp vertical) sits inside them.
  Row(modifier = Modifier.padding(top = gap).surface(fill = theme[fillKey],
                                                     thickness = Thickness.regular,
                                                     borderColor = theme[borderKey],
                                                     shape = RoundedCornerShape(4.dp))
    .padding(16.dp, 8.dp, 16.dp, 8.dp)) {
    Icon(key = icon, size = DpSize(16.dp, 16.dp))
    Spacer(Modifier.width(4.dp))
    Column {
      // Title and description are inserted into the markdown source as-is, so any markdown syntax
      // inside them is also interpreted; the title is wrapped in bold markers.
      simpleMarkdown("**$title** $description")
      // This is an exact string comparison, so the login button appears only when the description
      // equals that message character for character.
      if (description == HTTPExceptionMessages.AccessProhibited.description) {
        Spacer(Modifier.height(16.dp))
        actionButton(AuthenticationActionId.JBALogIn, "Log In", "Press to Log In to JetBrains AI",
                     style = aiButtonStyle())
      }
      // Internal mode exposes the raw content for inspection and copying
      if (isInternalMode() && content != null) {
        // The locals are read here, during composition, because the onClick lambda runs later,
        // outside composition.
        val pluginScope = LocalPluginScope.current
        val windowManager = LocalWindowManager.current
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.Bottom) {
          // The clipboard write runs as a saga in the plugin's scope rather than directly inside
          // the click handler.
          Link("Copy error details", onClick = { pluginScope.saga { windowManager.putToClipboard(content) } })
        }
        Spacer(Modifier.height(4.dp))
        // Caps the raw content at 160dp tall; taller content scrolls inside, with the scrollbar
        // always shown.
        withModifier(modifier = Modifier.heightIn(max = 160.dp)) {
          scroll(direction = ScrollDirection.VERTICAL, visibility = ScrollBarVisibility.ALWAYS_VISIBLE) {
            Column {
              NoriaSelectionContainer { UiText(content, paragraphStyle = NoriaParagraphStyle.multiline) }
            }
          }
        }
      }
    }
  }
}

@Composable
private fun ElnoviaContext.renderInfoBlock(block: @Composable ElnoviaContext.() -> Unit) {
  // Adds 12dp at the end and 16dp below the block's contents.
  Row(modifier = Modifier.padding(end = 12.dp, bottom = 16.dp)) {
    Column {
      block()
    }
  }
}
