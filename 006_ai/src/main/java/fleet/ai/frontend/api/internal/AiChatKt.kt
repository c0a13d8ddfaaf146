package fleet.ai.frontend.api.internal

import fleet.ai.common.MessagePresentation
import fleet.ai.common.prompt
import fleet.ai.common.system
import fleet.ai.common.user
import fleet.ai.common.prompts.actionModelId
import fleet.ai.common.prompts.aiProjectSystemPrompt
import fleet.ai.frontend.actions.localProjectDeploy
import fleet.ai.frontend.actions.aiProjectDeploy
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.auth.showAiAuthErrorDialogIfNeeded
import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.testspark.api.TestSuiteEntity
import fleet.common.document.locationFileAddress
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.KLogger

import kotlinx.coroutines.launch



/**
 * Handles one chat command for a tab. Every command, Stop included, is dropped when the auth error
 * dialog is shown.
 */
internal suspend fun handleChatCommand(command: AiChatCommand, chatTabEntity: AiAssistantTabEntity, chat: AiChatEntity, pluginScope: PluginScope) {
    if (showAiAuthErrorDialogIfNeeded()) {
        return
    }

    when (command) {
        AiChatCommand.Stop -> {
            // Cancelling and clearing happen in one change, so the tab never keeps a reference to
            // a request that was already cancelled.
            change {
                chatTabEntity.currentRequest?.cancel()
                update(chatTabEntity) {
                    it[AiAssistantTabEntity.currentRequest] = null
                }
            }
        }

        is AiChatCommand.Regenerate -> {
            // Only user messages and task calls can be regenerated. If there are none, nothing
            // happens.
            val messageToRegen = chat.messages().lastOrNull { it.isUserMsg || it.isTaskCall } ?: return

            when (messageToRegen) {
                is ChatMessageEntity,
                is ChatCommitWidgetEntity,
                -> {
                    // With inclusive = false, messageToRegen stays in the history, so the new
                    // request is built from it as the last message.
                    chat.deleteHistoryUntil(messageToRegen, inclusive = false)
                    requestAiWithChatHistory(chatTabEntity, pluginScope, true)
                }
                is ChatAgentMessageEntity -> {
                    when(val data = messageToRegen.data) {
                        is AiAgentData.AiProjectData -> {
                            pluginScope.requestWithProgress(chatTabEntity) {
                                // History is trimmed inside the progress block, so it happens as
                                // part of the tracked request rather than before it starts.
                                chat.deleteHistoryUntil(messageToRegen, inclusive = false)
                                aiProjectDeploy(pluginScope, chat, data)
                            }
                            return
                        }

                        is AiAgentData.DependenciesData -> {
                            pluginScope.requestWithProgress(chatTabEntity) {
                                chat.deleteHistoryUntil(messageToRegen, inclusive = false)
                                localProjectDeploy(pluginScope, chatTabEntity.chat, data.projectDir)
                            }
                            return
                        }
                        is AiAgentData.Empty -> {
                            // Empty data has nothing to redeploy, so it is logged and nothing else
                            // runs.
                            logger.error { "Unexpected regenerate message" }
                        }
                    }
                }
                else -> return
            }
        }

        is AiChatCommand.SendPrompt -> {
            addMessagesToChat(command.prompt.messages, command.presentations, chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope)
        }

        is AiChatCommand.NewRequest -> {
            val prompt = prompt(actionModelId, "chat user message") {
                user(command.userInput)
            }
            addMessagesToChat(prompt.messages, listOf(command.presentation), chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope) {
                updateLastMessageContent(
                    chat,
                    command.userInput,
                    command.attachments,
                    command.snippets
                )
            }
            return
        }

        is AiChatCommand.DeployProjectRequest -> {
            pluginScope.requestWithProgress(chatTabEntity) {
                localProjectDeploy(
                    pluginScope = pluginScope,
                    chat = chatTabEntity.chat,
                    projectDir = command.projectDir,
                )
            }
        }

        is AiChatCommand.CallTask -> {
            addMessagesToChat(listOf(command.call.toAiChatMessage()), listOf(command.presentation), chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope)
        }

        is AiChatCommand.AiProjectRequest -> {
            val messages = chat.messages()
            // The project system prompt is added only when the chat does not already start with a
            // system message. This keeps repeated project requests from stacking copies of it.
            val hasSystemMessage = (messages.firstOrNull() as? ChatMessageEntity)?.message is AiChatSystemMessage
            val prompt = prompt(actionModelId, "chat create project user request") {
                if (!hasSystemMessage) {
                    system(aiProjectSystemPrompt)
                }
                user(command.userInput)
            }
            // Presentations must pair one-to-one with prompt.messages. On the first request there
            // are two of each, Hidden and Plain. On later requests there is one of each.
            val presentations = buildList {
                if (!hasSystemMessage) add(MessagePresentation.Hidden)
                add(MessagePresentation.Text.Plain(command.userInput))
            }
            addMessagesToChat(prompt.messages, presentations, chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope) {
                updateLastMessageContent(chat, command.userInput, command.attachments, emptyList())
            }
            return
        }
        is AiChatCommand.GenerateUnitTests -> {
            // "Foo.test.kt" gives "kt". A name with no dot, or no path at all, gives "".
            val extension = command.documentUnderTest.locationFileAddress?.path?.name?.substringAfterLast(".", "").orEmpty()
            // The suite entity is created in a shared change before generation is launched, so the
            // launched block has an existing entity to work on.
            val testSuite: TestSuiteEntity = change {
                shared {
                    testSuiteEntityLambda(chat, extension, command)
                }
            }
            // Generation is launched and not awaited. The chat request below runs alongside it.
            pluginScope.launch {
                withEntities(testSuite) {
                    testSuite.generateUnitTestsBlock(command)
                }
            }
            addMessagesToChat(command.prompt.messages, command.presentations, chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope)
        }
        is AiChatCommand.AttachSnippets -> {
            // Current attachments are read outside the change and passed in.
            val attachments = chat.attachedSnippets().map { it.attachment }
            change {
                shared {
                    command.attachSnippetsLambda(attachments, chat)
                }
            }
            return
        }

        is AiChatCommand.ShowFeatureKeys -> {
            val featureKeyTitle = "**Enabled:**\n"
            // Features are sorted by key. If none are enabled, the title is followed directly by
            // the blank line.
            val enabledFeatures = AiFeature.all()
                .sortedBy { feature -> feature.key }
                .filter { feature -> feature.isEnabled() }
                .joinToString("\n\n") { feature -> feature.enabledFeatureText() }

            val disabledFeaturesTitle = "**Disabled:**\n"

            val disabledFeatures = AiFeature.all()
                .sortedBy { feature -> feature.key }
                .filter { feature -> !feature.isEnabled() }
                .joinToString("\n\n") { feature -> feature.disabledFeatureText() }

            val message = "$featureKeyTitle$enabledFeatures\n\n$disabledFeaturesTitle$disabledFeatures"

            addMessagesToChat(
                listOf(AiChatUserMessage(message)),
                listOf(MessagePresentation.Text.Markdown(message)),
                chat
            )
        }

        is AiChatCommand.WorkspaceInfoCmd -> {
            val message = WorkspaceInfoEntity.all().joinToString("\n\n") { info -> info.workspaceInfoText() }
            addMessagesToChat(
                listOf(AiChatUserMessage(message)),
                listOf(MessagePresentation.Text.Markdown(message)),
                chat
            )
        }

        is AiChatCommand.NewChatTab,
        is AiChatCommand.ShowChatRawContent,
        is AiChatCommand.AiProjectChatTab,
        is AiChatCommand.SearchDocs,
        -> Unit
    }
}
