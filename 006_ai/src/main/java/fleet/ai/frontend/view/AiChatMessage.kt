/*
 * Lays out chat messages in the AI assistant panel and supplies small helpers for progress,
 * stopped-generation notices, info text, regenerate buttons and hover highlighting.
 * renderMessageEntity places the message's overlay content inside renderPayloadComponent, which
 * picks one of two frames. When aiThreadsEnabled() is true, messages are offset bubbles; otherwise
 * they sit beside a round avatar. Who owns a message is taken from the message's type, and that
 * owner decides alignment, tint and icon. The only remembered state is each hoverableModifier
 * call's own interaction source.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatUserMessage
import fleet.ai.frontend.api.internal.ChatCommitWidgetEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.settings.aiThreadsEnabled
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.theme
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.ai.aiLargeSquareButtonStyle
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buttonStyle
import fleet.compose.theme.graphics.applyAlpha
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.overlay.OverlayHost
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys

import elnovia.ElnoviaContext

/**
 * The message content goes inside an OverlayHost keyed by AiChatOverlayHostKey, which is nested
 * within the owner-dependent frame from renderPayloadComponent.
 */
@Composable
fun ColumnScope.renderMessageEntity(
  aiTab: AiAssistantTabEntity,
  messageEntity: ChatComponentEntity,
  owner: ChatMessageOwner,
  content: List<ChatMessageChunk>,
  meta: ChatMessageMeta?,
  hasSingleAssistantMessage: Boolean,
  isLastMessage: Boolean,
) {
  renderPayloadComponent(owner) {
    OverlayHost(AiChatOverlayHostKey) {
      messageEntityOverlayContent(
        aiTab = aiTab,
        messageEntity = messageEntity,
        content = content,
        isLastMessage = isLastMessage,
        hasSingleAssistantMessage = hasSingleAssistantMessage,
        meta = meta
      )
    }
  }
}

/**
 * The leading 8dp spacer is added only when content precedes the progress, so an empty message
 * starts straight with the progress text. The action row appears only when meta.cancel is
 * non-null, and receives the plugin scope read here from LocalPluginScope.
 */
@Composable
internal fun Any.renderProgress(contentIsEmpty: Boolean, meta: ChatMessageMeta.InProgress) {
  val plugin = LocalPluginScope.current
  Column {
    if (!contentIsEmpty) Spacer(Modifier.size(8.dp))
    renderProgressText(meta.progressText)
    if (meta.cancel != null) {
      Spacer(Modifier.size(8.dp))
      Row {
        renderProgressActions(plugin, meta)
      }
    }
  }
}

/**
 * Any message other than an AiChatUserMessage counts as Assistant, and ChatCommitWidgetEntity
 * below uses the same rule.
 */
val ChatMessageEntity.owner: ChatMessageOwner
  get() = if (message is AiChatUserMessage) ChatMessageOwner.User else ChatMessageOwner.Assistant

val ChatCommitWidgetEntity.owner: ChatMessageOwner
  get() = if (message is AiChatUserMessage) ChatMessageOwner.User else ChatMessageOwner.Assistant

/**
 * The setting is checked on each composition, and either branch composes block exactly once inside
 * its frame.
 */
@Composable
fun ColumnScope.renderPayloadComponent(owner: ChatMessageOwner, block: @Composable ElnoviaContext.() -> Unit) {
  if (aiThreadsEnabled()) {
    renderWithThreads(owner, block)
  } else {
    renderWithAvatars(owner, block)
  }
}

@Composable
private fun ColumnScope.renderWithThreads(
  owner: ChatMessageOwner,
  block: @Composable ElnoviaContext.() -> Unit
) {
  val isUser = owner == ChatMessageOwner.User
  // Only user messages get a tint, the hovered list-item colour at 80% alpha; assistant messages
  // stay transparent.
  val backgroundColor = if (isUser) {
    theme[ThemeKeys.listItemBackgroundHovered].applyAlpha(0.8F)
  }
  else {
    Color.Transparent
  }

  // The outer box has 12dp start, top and end padding, fills the width and aligns the bubble to
  // the end for users and to the start for the assistant. With the extra 24dp on the opposite
  // side, a user bubble is kept at least 36dp from the start edge.
  Box(
    Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp).fillMaxWidth(),
    alignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart
  ) {
    // user messages are indented from the start, assistant messages from the end
    val (startPadding, endPadding) = if (isUser) 24.dp to 0.dp else 0.dp to 24.dp
    Box(
      Modifier.padding(start = startPadding, end = endPadding),
    ) {
      Box(
        Modifier.background(backgroundColor, RoundedCornerShape(3.dp)),
      ) {
        block()
      }
    }
  }
}

@Composable
private fun ColumnScope.renderWithAvatars(
  owner: ChatMessageOwner,
  block: @Composable ElnoviaContext.() -> Unit
) {
  // The padding is 0dp start, 12dp top, 12dp end and 16dp bottom. The avatar's own horizontal
  // padding supplies the start gap.
  Row(
    Modifier
      .padding(0.dp, 12.dp, 12.dp, 16.dp)
  ) {
    // The Triple destructures into the icon key, its tint and the circle colour, with the
    // assistant and the user each using their own theme keys.
    val (iconKey, iconColor, iconBackground) = if (owner == ChatMessageOwner.Assistant) {
      Triple(IconKeys.Ai.assistant, theme[AiThemeKeys.aiIconBackground], theme[AiThemeKeys.aiIconBackgroundSecondary])
    }
    else {
      Triple(IconKeys.user, theme[AiThemeKeys.aiUserIconBackground], theme[AiThemeKeys.aiUserIconBackgroundSecondary])
    }
    // A 24dp circle holding a 16dp icon leaves a 4dp ring. With 8dp on each side, the avatar takes
    // 40dp of width before the message column.
    Box(
      Modifier
        .padding(8.dp, 0.dp)
        .size(24.dp)
        .background(iconBackground, CircleShape),
      alignment = Alignment.Center
    ) {
      Icon(iconKey, size = DpSize(16.dp, 16.dp), modifier = Modifier, tint = iconColor)
    }

    Column {
      block()
    }
  }
}

/**
 * The 4dp spacer plus InfoText's own 8dp leading spacer gives 12dp above the notice, followed by
 * 8dp and then the regenerate action.
 */
@Composable
internal fun ColumnScope.GenerationStopped(text: String) {
  Spacer(Modifier.size(4.dp))
  InfoText(text)
  Spacer(Modifier.size(8.dp))
  Row {
    regenerateAction()
  }
}

/**
 * The icon and the text share the tertiary text colour. The text is multiline and is kept out of
 * keyboard focus.
 */
@Composable
fun ColumnScope.InfoText(text: String) {
  Spacer(Modifier.size(8.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(
      IconKeys.infoOutline,
      DpSize(14.dp, 14.dp),
      colors = mapOf("icon" to theme[ThemeKeys.textTertiary])
    )
    Spacer(Modifier.width(4.dp))
    UiText(
      text,
      color = theme[ThemeKeys.textTertiary],
      modifier = Modifier.nonFocusable(),
      paragraphStyle = NoriaParagraphStyle.multiline
    )
  }
}

/**
 * Both variants are disabled while waitingForResponse is true, and each takes its minimum width
 * from the same style it renders with. The small variant is icon-only and calls
 * regenerateSmallAction, while the full variant is labelled and calls regenerateAction.
 */
@Composable
fun RowScope.RegenerateButton(small: Boolean, waitingForResponse: Boolean) {
  if (small) {
    Button(
      icon = IconKeys.reload,
      onClick = {
        regenerateSmallAction()
      },
      enabled = !waitingForResponse,
      modifier = Modifier.widthIn(min = aiLargeSquareButtonStyle().decorations.minWidth),
      style = aiLargeSquareButtonStyle()
    )
  } else {
    Button(
      name = "Regenerate",
      onClick = {
        regenerateAction()
      },
      enabled = !waitingForResponse,
      modifier = Modifier.widthIn(min = buttonStyle().decorations.minWidth),
      style = buttonStyle()
    )
  }
}

/**
 * The interaction source is remembered, so the hover state survives recomposition. The returned
 * chain always includes hoverable, and adds a 50%-alpha hovered background with 4dp corners only
 * while the pointer is over the element.
 */
@Composable
internal fun Any.hoverableModifier(): Modifier {
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered = interactionSource.noriaCollectIsHoveredAsState(this)
  return Modifier
    .hoverable(interactionSource = interactionSource)
    .let {
      if (isHovered.value) {
        it.background(theme[ThemeKeys.listItemBackgroundHovered].applyAlpha(0.5F), RoundedCornerShape(4.dp))
      }
      else {
        it
      }
    }
}
