/*
 * Builds the action that runs an AI chat command against the current window and AI assistant tab.
 * The action needs a window, a chat command and a chat tab from the data context, and offers a
 * callback only while the command reports itself enabled. The callback runs in the plugin scope.
 * The two new-chat commands reuse the current tab by changing its chat type when it has no
 * messages, and otherwise navigate to a fresh chat view. The listed commands from Stop through
 * DeployProjectRequest go to the tab's send channel for the chat to handle, and the raw-content
 * command copies the system prompt and each message's raw content into a new tab.
 */
package fleet.ai.frontend.actions

import com.jetbrains.rhizomedb.ChangeScope
import fleet.ai.frontend.AiActions
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.defaultChatType
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.chatSystemPrompt
import fleet.ai.frontend.api.internal.createNewVisibleMessage
import fleet.ai.frontend.api.internal.messages
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.navigation.frontend.api.AiChatLocation
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType
import fleet.navigation.frontend.api.aiChatViewType
import kotlinx.coroutines.launch
import elnovia.model.Action
import elnovia.model.buildAction

/**
 * The callback's work is launched in pluginScope, so the callback returns without waiting for
 * navigation, sends or message creation to finish.
 */
fun aiChatCommandAction(pluginScope: PluginScope): Action = buildAction(
  id = AiActions.ChatCommand.trigger, name = AiActions.ChatCommand.name
) {
  allowSupervisor()

  val windowReq = required(FleetDataKeys.window)
  val chatCommandReq = required(AiDataKeys.aiChatCommand)
  val chatTabReq = required(AiDataKeys.aiChatTab)

  dynamic {
    val windowEnt = windowReq.value
    val chatCommand = chatCommandReq.value
    val aiTab = chatTabReq.value

    // When the command is not enabled, this dynamic block registers no callback.
    if (chatCommand.enabled()) {
      callback {
        pluginScope.launch {
          when (chatCommand) {
            AiChatCommand.NewChatTab -> {
              // An empty chat is reused by changing its type in place, which avoids opening a
              // second tab; a chat that already has messages is left untouched and a new tab is
              // opened instead.
              if (aiTab.chat.messages().isEmpty()) {
                change {
                  changeChatType(aiTab, AiChatSource.CommandNewChat, defaultChatType())
                }
              }
              else {
                createNewChatTab(windowEnt, AiChatSource.CommandNewChat, defaultChatType())
              }
            }

            AiChatCommand.AiProjectChatTab -> {
              if (aiTab.chat.messages().isEmpty()) {
                change {
                  changeChatType(aiTab, AiChatSource.CommandNewProject, AiChatType.AiProject)
                }
              }
              else {
                createNewChatTab(windowEnt, AiChatSource.CommandNewProject, AiChatType.AiProject)
              }
            }

            // These commands are not acted on here but sent to the tab's channel; send can suspend
            // the launched coroutine until the channel accepts the command.
            AiChatCommand.Stop -> {
              aiTab.sendChannel.send(chatCommand)
            }

            AiChatCommand.Regenerate -> {
              aiTab.sendChannel.send(chatCommand)
            }

            AiChatCommand.ShowFeatureKeys -> aiTab.sendChannel.send(chatCommand)

            AiChatCommand.WorkspaceInfoCmd -> aiTab.sendChannel.send(chatCommand)

            is AiChatCommand.DeployProjectRequest -> aiTab.sendChannel.send(chatCommand)

            AiChatCommand.ShowChatRawContent -> {
              // Opens a new chat holding the system prompt followed by the raw content of every message
              val newChat = createNewChatTab(windowEnt, AiChatSource.CommandNewChat, defaultChatType()) ?: return@launch
              pluginScope.apply {

                val orig = aiTab.chat.messages()
                val systemPrompt = chatSystemPrompt(aiTab)
                // The system prompt message is created first, so it sits above the copied
                // messages, which follow the order returned by messages().
                createNewVisibleMessage(newChat.chat) { message ->
                  change {
                    shared {
                      message.chunkedContent = listOf(ChatMessageChunk.Text.Markdown(systemPrompt))
                    }
                  }
                }
                for (chatComponentEntity in orig) {
                  val rawContent = chatComponentEntity.rawContent()
                  createNewVisibleMessage(newChat.chat) { message ->
                    change {
                      shared {
                        // Each copied message holds a single Markdown chunk with the raw content.
                        message.chunkedContent = listOf(ChatMessageChunk.Text.Markdown(rawContent))
                      }
                    }
                  }
                }
              }
            }

            else -> error("Unsupported $chatCommand")
          }
        }
      }
    }
  }
}

/**
 * Opens an AI chat view in the given window for this source and type, and returns null when
 * navigation gives no view or the view's user entity is not an AiAssistantTabEntity.
 */
private suspend fun createNewChatTab(window: WindowEntity, source: AiChatSource, type: AiChatType): AiAssistantTabEntity? {
  val view = navigate(aiChatViewType, AiChatLocation(null, source, type), ShowOpts(window = window))
  return view?.userEntity as? AiAssistantTabEntity
}

/**
 * Writes the type and source onto the chat entity and the same type onto the tab's chatType,
 * keeping the two in step; callers run it inside change.
 */
private fun ChangeScope.changeChatType(tab: AiAssistantTabEntity, source: AiChatSource, type: AiChatType) {
  tab.chat.update {
    it[AiChatEntity.typeAttr] = type
    it[AiChatEntity.sourceAttr] = source
  }
  tab.update {
    it[AiAssistantTabEntity.chatType] = type
  }
}
