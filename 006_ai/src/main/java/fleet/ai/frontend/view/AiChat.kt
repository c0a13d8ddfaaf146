/*
 * Builds the AI assistant tool panel in Compose. The root composable picks a header or the main
 * chat view for a tab. The main column stacks the message list, an optional input and an optional
 * feedback link. The message list shows either the chat's messages with a status or scroll-to-end
 * overlay, or the empty state for the chat type. A per-tab scroll state and a scroll-to-end
 * command cell are shared between the scroll area and the overlay button. The thread helpers show
 * up to two other recent threads as clickable plaques, a named separator, and then the current
 * thread's messages sorted by time.
 */
package fleet.ai.frontend.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.getEmptyState
import fleet.ai.frontend.api.cloud.AiAuthenticationError
import fleet.ai.frontend.api.cloud.isAiLicenseActive
import fleet.ai.frontend.api.cloud.obtainAiCloudAuthenticationStatus
import fleet.ai.frontend.api.cloud.toError
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.AiChatRole
import fleet.ai.frontend.api.internal.ChatAgentMessageEntity
import fleet.ai.frontend.api.internal.ChatCommitWidgetEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.ChatThreadEntity
import fleet.ai.frontend.api.internal.lastUpdateTime
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.api.internal.threads
import fleet.ai.frontend.settings.AiFeature
import fleet.common.currentWorkspace
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.foundation.focusData
import fleet.compose.theme.theme
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buttonStyle
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.overlay.OverlayHost
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.localPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.workspaces.readableName

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.scope
import elnovia.state
import elnovia.ui.components.FadeOptions
import elnovia.ui.components.invertedScroll
import elnovia.ui.components.scroll
import elnovia.ui.core.ScrollDirection
import elnovia.ui.core.ScrollState

@Composable
fun ElnoviaContext.aiAssistantTool(tab: AiAssistantTabEntity) {
  // The same requester is handed to the column's defaultFocusOnEnter and to whichever child is
  // rendered, so focus that enters the panel is routed to that child.
  val focusRequester = remember { FocusRequester() }
  
  OverlayHost(AiAssistantOverlayHostKey) {
    Column(Modifier
      .defaultFocusOnEnter(focusRequester)
      .fillMaxWidth()
      .focusData { put(AiDataKeys.aiChatTab, tab) },
           fillHeight = true
    ) {
      // Commit range selection takes priority over the chat. The existence check comes first, so a
      // removed tab is not read and renders nothing.
      if (entityExists(tab) && tab.needsCommitRangeSelection) {
        ChatThreadsListButton(tab, focusRequester)
      } else if (entityExists(tab)) {
        chatMainViewForTool(tab, focusRequester)
      }
    }
  }
}

@Composable
internal fun ColumnScope.ChatMainColumn(tab: AiAssistantTabEntity, focusRequester: FocusRequester) {
  // The key string contains the tab's eid, so each tab gets its own scroll state cell instead of
  // sharing one.
  val scrollModel = durableState(tab, "ai assistant tab scroll state: ${tab.eid}") { ScrollState() }
  aiChatMessageList(scrollModel, tab)
  // The input is shown only when the empty-state description for this chat type marks it visible,
  // even after messages exist.
  if (getEmptyState(tab.chatType).inputVisible) {
    aiChatInput(tab, focusRequester)
  }
  // The feedback link depends only on the feature flag, not on the chat's contents.
  if (AiFeature.Chat.showFeedbackLink.isEnabled()) {
    aiChatSendFeedback()
  }
}

@Composable
internal fun Any.ChatThreadsListButton(tab: AiAssistantTabEntity, focusRequester: FocusRequester) {
  // The button sits at the end, 16dp from the edge, while the centred text shows the workspace
  // name, or "Air" when there is no current workspace.
  Box(Modifier.height(44.dp).fillMaxWidth(), alignment = Alignment.Center) {
    val project = localPluginScope.current
    GhostButton(
      IconKeys.Ai.chat,
      onClick = ChatThreadsListButtonClick(project, tab),
      modifier = Modifier
        .align(Alignment.CenterEnd)
        .padding(end = 16.dp),
      style = ghostButtonStyle()
    )
    UiText(currentWorkspace()?.readableName() ?: "Air")
  }
}


internal fun isLoggedOutState(tab: AiAssistantTabEntity) : Boolean {
  // Both conditions must hold: a chat that already has messages is not treated as logged out, even
  // without an active licence.
  return !isAiLicenseActive() && tab.chat.messages().isEmpty()
}

@Composable
fun ColumnScope.aiChatMessageList(scrollModel: StateCell<ScrollState>, assistantTabEntity: AiAssistantTabEntity) {
  // Starts as NoScrollToTheEndCommand. The scroll-to-end button writes Unit into this cell, and
  // MessageListScroll receives the same cell.
  val scrollToTheEndCommand = state(init = NoScrollToTheEndCommand)
  val scrollState = invertedScroll(scrollModel)

  // weight(1f) gives the list all the column height left over after the input and the feedback
  // link.
  Box(modifier = Modifier.weight(1f), fillHeight = true) {

    // The scroll area and its overlay exist only when there are messages. Otherwise the empty
    // state for the tab's chat type fills the box.
    if (assistantTabEntity.chat.messages().isNotEmpty()) {
      messageList(assistantTabEntity, scrollState, scrollToTheEndCommand)
      statusAndScrollButtons(assistantTabEntity, scrollModel, scrollToTheEndCommand)
    }
    else {
      // show empty state
      chatEmptyState(getEmptyState(assistantTabEntity.chatType))
    }
  }
}


private val SCROLL_TO_END_SHOWING_DISTANCE = 40.dp

private val SCROLL_TO_END_APPEARING_ANIMATION_LENGTH = 90.dp

@Composable
private fun BoxScope.messageList(
  assistantTabEntity: AiAssistantTabEntity,
  scrollState: StateCell<ScrollState>,
  scrollToTheEndCommand: StateCell<Unit?>,
) {

  // The fade uses the island background colour with 16dp padding, so content fades into the panel
  // at the scroll edges.
  scroll(
    ScrollDirection.VERTICAL,
    model = scrollState,
    fade = FadeOptions(theme[ThemeKeys.islandBackground], PaddingValues(16.dp))
  ) {
    // MessageListScroll returns a composable function, which is invoked here with the scroll
    // content's receiver.
    MessageListScroll(assistantTabEntity, scrollToTheEndCommand)(this)
  }
}

/**
 * Only ChatMessageEntity with the Assistant role counts. Agent messages are rendered as Assistant
 * elsewhere but are not matched here.
 */
private fun ChatComponentEntity.isAssistantMessage() = this is ChatMessageEntity && message.role == AiChatRole.Assistant

@Composable
internal fun ColumnScope.renderByThreads(
  assistantTabEntity: AiAssistantTabEntity,
) {
  val aiChatEntity = assistantTabEntity.chat
  val currentThreadEntity = aiChatEntity.currentThread
  // Negating both times turns the comparison into descending order, newest first. For example,
  // times 5, 9 and 7 sort as 9, 7, 5.
  val threads = aiChatEntity.threads().sortedWith(Comparator { a, b -> -a.lastUpdateTime() compareTo -b.lastUpdateTime() })
  // Drops the current thread, keeps the two newest others, then reverses them so the newer one
  // sits last, next to the separator. For threads A(9), B(7) and C(5) plus the current one, this
  // renders B and then A.
  val last3th = threads.filter { it != currentThreadEntity }.take(2).reversed()

  for (aiThreadEntity in last3th) {
    renderThreadPlaque(aiThreadEntity, aiChatEntity)
  }

  // The separator appears only when there is more than one thread and a current thread exists. A
  // single-thread chat shows its messages without a header.
  if (threads.size > 1 && currentThreadEntity != null) {
    horizontalSeparatorWithName(currentThreadEntity.name, theme[ThemeKeys.border])
  }

  // With a current thread, its messages are sorted by ascending time. Without one, it falls back
  // to all of the chat's messages in the order the chat returns them.
  val messages = currentThreadEntity?.messages()?.sortedWith(Comparator { a, b -> a.time compareTo b.time })
                 ?: aiChatEntity.messages()


  renderMessageList(assistantTabEntity, messages)
}

@Composable
private fun Any.horizontalSeparatorWithName(name: String, color: Color) {
  Row(Modifier.fillMaxWidth().padding(start = 24.dp, top = 8.dp, end = 12.dp),
      verticalAlignment = Alignment.CenterVertically) {
    // left line
    Box(Modifier.weight(1f).background(color).height(Thickness.regular))
    
    // spacer before text
    Spacer(Modifier.width(12.dp))
    
    // text
    UiText(name, color)
    
    // spacer after text
    Spacer(Modifier.width(12.dp))
    
    // right line
    Box(Modifier.weight(1f).background(color).height(Thickness.regular))
  }
}

@Composable
internal fun ColumnScope.renderMessageList(
  assistantTabEntity: AiAssistantTabEntity,
  messages: List<ChatComponentEntity>,
) {
  for ((idx, message) in messages.withIndex()) {
    if (!message.hidden) {
      // singleOrNull yields non-null only when exactly one element of the whole list, hidden ones
      // included, is an assistant message. Zero or two or more give false. The value is the same
      // for every iteration.
      val hasSingleAssistantMessage = messages.singleOrNull {
        it.isAssistantMessage()
      } != null
      // The last-message flag compares against the index in the full list, hidden entries
      // included.
      renderMessage(message, assistantTabEntity, hasSingleAssistantMessage, idx == messages.lastIndex)
    }
  }
}

@Composable
private fun ColumnScope.renderThreadPlaque(
  thread: ChatThreadEntity,
  chat: AiChatEntity,
) {
  val project = localPluginScope.current
  val interactionSource = remember { MutableInteractionSource() }

  // The hover state collected from this source drives the choice between the hovered and normal
  // thread backgrounds.
  val isHovered by interactionSource.noriaCollectIsHoveredAsState(this)
  val background = if (isHovered) theme[AiThemeKeys.aiThreadBackgroundHovered] else theme[AiThemeKeys.aiThreadBackground]

  Row(
    Modifier
      .padding(horizontal = 8.dp, vertical = 4.dp)
      .clickable { project.changeAsync(ThreadPlaqueChange(chat, thread)) }.run {
             tooltip(tooltipContent = { threadTooltip(thread) }) }
      .hoverable(interactionSource)
      .fillMaxWidth().requiredHeightIn(min = 42.dp)
      .clip(RoundedCornerShape(size = 8.dp)).background(color = background).padding(16.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically) {
    UiText(thread.name)
    threadDate(thread)
  }
}

@Composable
private fun Any.threadTooltip(thread: ChatThreadEntity) {
  Column {
    UiText(
      thread.name,
      color = theme[ThemeKeys.tooltipTextPrimary],
      textStyle = TextStyleKeys.defaultSemiBold
    )

    Spacer(Modifier.height(4.dp))

    UiText(
      thread.summary,
      color = theme[ThemeKeys.tooltipTextSecondary],
      paragraphStyle = NoriaParagraphStyle.multiline,
    )
  }
}



@Composable
private fun ColumnScope.renderMessage(
  message: ChatComponentEntity,
  assistantTabEntity: AiAssistantTabEntity,
  hasSingleAssistantMessage: Boolean,
  isLastMessage: Boolean,
) {
  // Each message's rendering is wrapped in scope with the message time as its key.
  scope(message.time) {
    when (message) {
      is ChatMessageEntity -> {
        renderMessageEntity(assistantTabEntity,
                            message,
                            message.owner,
                            message.chunkedContent.orEmpty(),
                            message.meta,
                            hasSingleAssistantMessage,
                            isLastMessage)
      }
      is ChatAgentMessageEntity -> {
        // Agent messages have no owner passed through; they are always rendered with the Assistant
        // owner.
        renderMessageEntity(assistantTabEntity, message, ChatMessageOwner.Assistant, message.chunkedContent.orEmpty(), message.meta, hasSingleAssistantMessage, isLastMessage)
      }
      is ChatCommitWidgetEntity -> renderPayloadComponent(message.owner) {
        renderCommitWidgetEntity(this, message.oids, message.repositoryRoot, message.meta)
      }
    }
  }
}

@Composable
private fun BoxScope.statusAndScrollButtons(
  tabEntity: AiAssistantTabEntity,
  scrollModel: StateCell<ScrollState>,
  scrollToTheEndCommand: StateCell<Unit?>,
) {
  // When the authentication status maps to an error, the error plaque replaces the scroll-to-end
  // button. The two are never shown together.
  val authenticationError = obtainAiCloudAuthenticationStatus().toError()
  if (authenticationError != null) {
    Box(modifier = Modifier.matchParentSize()) {
      Box(modifier = Modifier.align(Alignment.BottomCenter).padding(vertical = 8.dp).padding(horizontal = 12.dp),
          alignment = Alignment.BottomCenter) {
        AnimatedVisibility(
          true,
        ) {
          notificationPlaque(authenticationError)
        }
      }
    }

  }
  else {
    // Otherwise a ghost button at the bottom start sets the shared command cell to Unit. This is
    // the only write of that cell shown here.
    Box(Modifier.matchParentSize(), fillHeight = true) {
      
      Box(alignment = Alignment.BottomStart) {
        GhostButton(IconKeys.Actions.scrollToEnd,
                    onClick = {
                      scrollToTheEndCommand.value = Unit
                    }, modifier = Modifier.align(Alignment.BottomStart))
      }
    }
  }
}

@Composable
internal fun Any.ChatThreadList(assistantTabEntity: AiAssistantTabEntity) {
  val focusRequester = remember { FocusRequester() }
  // Like the main tool, this list publishes the tab as aiChatTab focus data and routes entering
  // focus to its requester. Its only content is the thread filter input.
  Column(Modifier.fillMaxWidth().defaultFocusOnEnter(focusRequester).padding(horizontal = 8.dp, vertical = 4.dp).focusData {
           put(AiDataKeys.aiChatTab, assistantTabEntity)
         },
         fillHeight = true) {
    chatThreadsFilterInput(assistantTabEntity)
  }
}

@Composable
internal fun Any.threadDate(thread: ChatThreadEntity) {
  val timeZone = TimeZone.currentSystemDefault()
  // lastUpdateTime is read as epoch milliseconds and converted to a local date and time in the
  // system default time zone, the same zone used for now.
  val syntheticThreadDate = Instant.fromEpochMilliseconds(thread.lastUpdateTime()).toLocalDateTime(timeZone)
  val now = Instant.fromEpochMilliseconds(System.currentTimeMillis()).toLocalDateTime(timeZone)

  val text = when {
    // LocalDate equality includes the year, so only the same calendar day gives "Today".
    // Yesterday, or the same day a year earlier, shows a date instead.
    now.date == syntheticThreadDate.date -> {
      "Today"
    }
    else -> {
      // The enum name is lowercased, its first letter is uppercased, and it is cut to three
      // characters. For example, MARCH becomes "Mar".
      val monthName =
        syntheticThreadDate.month.name.lowercase().replaceFirstChar { it.uppercase() }.substring(
          startIndex = 0, endIndex = 3)
      // The day is zero-padded to two digits, so the 5th of March prints "Mar 05".
      val day = syntheticThreadDate.dayOfMonth.toString().padStart(2, '0')
      "$monthName $day"
    }
  }

  UiText(text, color = theme[ThemeKeys.textSecondary])
}

@Composable
internal fun Any.chatStatusButtonPreservedSpaceHeight() : Dp {
  // Adds 8dp above and below the button's decoration height. For example, a 24dp button reserves
  // 40dp.
  return buttonStyle().decorations.height + 2 * 8.dp
}
