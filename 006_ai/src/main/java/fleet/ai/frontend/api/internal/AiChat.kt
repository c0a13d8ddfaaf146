/*
 * Wires the AI chat into the plugin and runs the chat commands that reach each open assistant tab.
 * Each AiAssistantTabEntity gets a worker coroutine that reads the tab's command channel and hands
 * every command to handleChatCommand. Most commands first write messages with addMessagesToChat
 * and then call requestAiWithChatHistory, which picks a request path by chat type and wraps it in
 * requestWithProgress. requestWithProgress keeps the running saga in the tab's currentRequest so a
 * Stop command can cancel it, then writes any failure onto the last visible message. Chat state
 * lives in database entities changed inside change/shared blocks, and messages() orders them by
 * time; history, regeneration and deletion all rely on that order.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.actions.registerGotoRecentChatAction
import fleet.ai.frontend.api.AiChatCommand
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.util.logging.logger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import com.jetbrains.rhizomedb.entity
import fleet.ai.frontend.api.defaultChatType
import fleet.ai.frontend.api.cloud.withActiveGrazieConfiguration
import fleet.ai.frontend.testspark.api.TestSuiteEntity
import fleet.ai.frontend.testspark.api.getOrCreateTestSuiteDocument
import fleet.common.document.location
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.navigation.frontend.api.AiChatType
import andel.text.charSequence
import fleet.ai.common.ChatMessageMeta
import fleet.ai.common.MessagePresentation
import fleet.ai.frontend.testspark.api.TestGenerationState
import fleet.ai.frontend.testspark.api.TestSuiteDocumentEntity
import fleet.ai.frontend.testspark.api.isGenerationCompleted
import fleet.kernel.byUidOrNull
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.util.logging.KLogger
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import fleet.ai.frontend.attachments.AiAttachment
import fleet.ai.frontend.attachments.AiAttachmentSnippet
import fleet.ai.frontend.attachments.generateMessageContext
import fleet.ai.frontend.attachments.generateMessageFromInput
import fleet.ai.frontend.editor.isNetworkConnectionError
import fleet.ai.frontend.toUserVisibleMessage
import fleet.kernel.withEntities
import fleet.util.UID
import fleet.util.async.catching
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.rhizomedb.entities
import fleet.ai.frontend.functions.AiToolChunkProducer
import ai.grazie.code.agents.AiAgentState
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.ai.AiFeatureToggle
import fleet.common.ai.AiProject
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.WindowEntity
import fleet.navigation.frontend.api.AiChatLocation
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.aiChatViewType
import fleet.util.channels.channels
import fleet.ai.common.prompt
import fleet.ai.common.system
import fleet.ai.common.user
import fleet.ai.common.prompts.actionModelId
import fleet.ai.common.prompts.aiProjectSystemPrompt
import fleet.ai.frontend.actions.localProjectDeploy
import fleet.ai.frontend.actions.aiProjectDeploy
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.auth.showAiAuthErrorDialogIfNeeded
import fleet.ai.frontend.settings.AiFeature
import fleet.common.document.locationFileAddress
import kotlinx.coroutines.launch

const val EmptyChatName: String = "Empty Chat"

/**
 * Registers the chat view type, the recent-chat action and the command loop; pluginScope is passed
 * down because sagas, async changes and test generation are launched in it rather than in the
 * per-tab coroutine.
 */
fun ContributionScope.aiChatEntrypoint(pluginScope: PluginScope) {
  registerAiChatViewType()
  registerGotoRecentChatAction()
  registerChatEventLoopWorker(pluginScope)
}

// Runs a command handler for every open AI assistant tab.
private fun ContributionScope.registerChatEventLoopWorker(pluginScope: PluginScope) {
  // launchOnEach starts one handleChatCommands coroutine for each AiAssistantTabEntity the query
  // yields, so each tab's commands are handled separately from other tabs.
  worker {
    each(AiAssistantTabEntity).launchOnEach { chatTabEntity ->
      handleChatCommands(pluginScope, chatTabEntity)
    }
  }
}

/**
 * coroutineScope keeps this call suspended until the command flow ends. A channel turned into a
 * flow by consumeAsFlow can be collected only once, so a second handler for the same tab would
 * throw.
 */
internal suspend fun handleChatCommands(pluginScope: PluginScope, chatTabEntity: AiAssistantTabEntity) = coroutineScope {
  val chat = chatTabEntity.chat
  // collectLatest cancels the handler still running for an earlier command when a newer one
  // arrives, so a Stop can interrupt a regeneration in progress.
  chatTabEntity.receiveChannel.consumeAsFlow().collectLatest(chatCommandHandler(chatTabEntity, chat, pluginScope))
}

/**
 * Sends the chat to the model, or runs the agent that matches the chat type, and shows progress on
 * the tab. regeneration is used only by the unit-test path, and messagesUpdateBeforeRequest runs
 * only on the Tasks/LLM path.
 */
internal suspend fun requestAiWithChatHistory(
  chatTabEntity: AiAssistantTabEntity,
  pluginScope: PluginScope,
  regeneration: Boolean = false,
  messagesUpdateBeforeRequest: suspend () -> Unit = {},
) {
  // A chat with no stored type falls back to defaultChatType(), the same fallback
  // createAiAssistantTabEntity uses for chatType.
  when (chatTabEntity.chat.type ?: defaultChatType()) {
    AiChatType.Tasks,
    AiChatType.LLM -> {
      requestWithProgress(pluginScope, chatTabEntity) {
        // Suspends until a cloud configuration is present; if none is ever provided, the request
        // stays in progress until Stop cancels it.
        val grazieConfiguration = waitForNotNull { grazieCloudConfigurationProvider() }

        // The pre-request hook goes into the runner, so steps such as appending attachment context
        // happen inside the tracked request.
        withActiveGrazieConfiguration(grazieConfiguration, chatRequestRunner(messagesUpdateBeforeRequest, pluginScope, chatTabEntity, grazieConfiguration))
      }
    }
    // This chat type has no request path here; calling with it throws IllegalStateException.
    AiChatType.WorkspaceInDocker -> error("Unexpected call")
    AiChatType.AiProject, AiChatType.NewProjectTemplate -> {
      requestWithProgress(pluginScope, chatTabEntity) {
        // The project-agent types stream into a new visible message whose body comes from
        // newVisibleMessageBody.
        createNewVisibleMessage(pluginScope, chatTabEntity.chat, body = newVisibleMessageBody(chatTabEntity))
      }
    }
    AiChatType.UnitTestGeneration -> {
      requestWithProgress(pluginScope, chatTabEntity) {
        // The suite is found by this chat's UID; the GenerateUnitTests command creates it before
        // it requests, so null means the chat has no suite.
        val testSuiteEntity = entity(TestSuiteEntity.AiChatIdAttr, chatTabEntity.chat.uid)

        if (testSuiteEntity == null) {
          logger.warn("TestSuiteEntity for chat with UID '${chatTabEntity.chat.uid}' not found")
          // Shows a notification and ends the request without creating a message.
          change { MissingTestSuiteNotification(this) }
          return@requestWithProgress
        }

        // Builds or reuses the suite document from the fields stored on the suite entity.
        val testSuiteDoc = getOrCreateTestSuiteDocument(
          uid = testSuiteEntity.uid,
          snippet = testSuiteEntity.snippet,
          filename = testSuiteEntity.filename,
          languageId = testSuiteEntity.languageId,
          mediaType = testSuiteEntity.mediaType,
        )

        val location = location(of = testSuiteDoc.document)

        // Opens the test document in the last focused window before generation starts, so the user
        // sees it fill in.
        navigate(location, showOpts = ShowOpts(window = lastFocusedWindow()))

        // The regeneration flag is passed on to the body that streams the test suite.
        createNewVisibleMessage(pluginScope, chatTabEntity.chat, body = testSuiteBody(
          regeneration = regeneration,
          pluginScope = pluginScope,
          chatTabEntity = chatTabEntity,
          testSuiteEntity = testSuiteEntity,
          testSuiteDoc = testSuiteDoc)
        )
      }
    }
  }
}

/** The tag of the chat's log messages. */
internal data object AiChat

/**
 * Shared logger for this package's chat code, tagged with the AiChat object.
 */
internal val logger: KLogger = logger<AiChat>()

/**
 * Appends a streamed delta to a unit-test message and re-chunks the whole content. Unlike the
 * default chunking, it turns the last code snippet into a UnitTestGenerationChunk and copies that
 * snippet's text into the test suite document.
 */
internal suspend fun updateUnitTestGenerationMessageWithNewChunk(
  state: TestGenerationState,
  visibleMessage: ChatMessageEntity,
  testSuiteEntity: TestSuiteEntity,
  testSuiteDocument: TestSuiteDocumentEntity,
): ChatMessageEntity =
  updateMessageWithNewChunk(state.delta, visibleMessage) { delta, chatMessage ->
    val (_, chunks) = buildChunkedMessage(delta, chatMessage)
    // Error takes precedence over progress; when generation is complete with no error the meta is
    // null, which clears the progress line.
    val metaMessage = when {
      state.error != null -> ChatMessageMeta.Error(
        description = state.error,
        title = "Encountered an error during unit test generation."
      )
      !isGenerationCompleted(state) -> ChatMessageMeta.InProgress(
        progressText = "Generating unit tests…",
        animated = true,
      )
      else -> null
    }
    // Example: chunks [Text, Snippet A, Text, Snippet B] give lastCodeSnippetIndex 3, so the list
    // becomes [Text, Snippet A, Text], and B's UID drives the generation chunk added below.
    val filteredChunks = chunks.toMutableList().apply {
      // Only one generation snippet is shown: drop the last plain code snippet,
      // it is replaced by the unit test generation chunk below.
      val lastCodeSnippetIndex = indexOfLast { it is ChatMessageChunk.CodeSnippet }
      if (lastCodeSnippetIndex != -1) {
        removeAt(lastCodeSnippetIndex)
      }
    }
    // The last code snippet of the message holds the generated test suite.
    val testSuiteSnippetUID = chunks.filterIsInstance<ChatMessageChunk.CodeSnippet>()
      .lastOrNull()
      ?.chatSnippetEntityUID

    // No code snippet has arrived yet, so the message shows plain chunks and the current meta
    // only.
    if (testSuiteSnippetUID == null) {
      metaMessage to filteredChunks
    }
    else {
      // Populate the document.
      val testSuiteSnippet: AiChatSnippetEntity? = testSuiteSnippetUID.byUidOrNull() as AiChatSnippetEntity?
      if (testSuiteSnippet != null) {
        // Reads the full current text of the snippet document, not just the latest delta.
        val testSuiteCode = testSuiteSnippet.document.text.view().charSequence().toString()
        change {
          // Writes the snippet text into the suite entity and document on every chunk, so the open
          // document follows the stream.
          unitTestSnippetUpdate(testSuiteEntity, testSuiteCode, testSuiteDocument)
        }
      }
      // The generation chunk goes last and its state points at the snippet UID. The trimmed
      // previous message snippet becomes its tail.
      metaMessage to (filteredChunks + ChatMessageChunk.UnitTestGenerationChunk(
        generationState = state.copy(generationUID = testSuiteSnippetUID),
        testSuiteEntityId = testSuiteDocument.testSuiteEntityId,
        unitTestTestFileName = testSuiteEntity.filename,
        messageTail = testSuiteEntity.previousMessageSnippet.trimIndent(),
        languageId = testSuiteEntity.languageId,
        mediaType = testSuiteEntity.mediaType,
      ))
    }
  }

/**
 * Runs request as a saga owned by the tab and suspends until it finishes. Afterwards it clears
 * customSend and records any failure on the last visible meta message.
 */
suspend fun requestWithProgress(
  pluginScope: PluginScope,
  chatTabEntity: AiAssistantTabEntity,
  request: suspend () -> Unit,
) {
  change {
    chatTabEntity.update {
      // Overwrites any earlier currentRequest with the new saga; the Stop command cancels the saga
      // through this field.
      it[AiAssistantTabEntity.currentRequest] = pluginScope.saga(chatTabEntity) {
        requestSagaBlock(request)
      }
    }
  }

  var error: Throwable? = null
  try {
    // await yields a Result, and exceptionOrNull takes the failure. If Stop has already cleared
    // currentRequest, error stays null. If awaiting throws, error stays null and the exception
    // propagates after the finally block.
    error = chatTabEntity.currentRequest?.await()?.exceptionOrNull()
  }
  finally {
    // Clean up the tab state in a separate transaction, even if awaiting the request failed.
    pluginScope.changeAsync {
      // customSend is reset after every request, whether it succeeded or failed.
      chatTabEntity.customSend = null
      // Update the last message meta with the request's error, if any.
      val lastMessageWithMeta = chatTabEntity.chat.lastMessageWithMeta()
      // Nothing is written when the chat has no visible meta component.
      if (lastMessageWithMeta != null) {
        shared {
          requestWithProgressUpdate(error, lastMessageWithMeta)
        }
      }
    }
  }
}

/**
 * Pairs messages and presentations by index in one transaction; presentations must be at least as
 * long as messages, or the lookup throws IndexOutOfBoundsException.
 */
internal suspend fun addMessagesToChat(
  messages: List<AiChatMessage>,
  presentations: List<MessagePresentation>,
  chat: AiChatEntity,
) {
  change {
    messages.forEachIndexed { idx, message ->
      val content = when (message) {
        is AiChatUserMessage -> message.content
        is AiChatSystemMessage -> message.content
        else -> {
          // Messages of any other role are logged and stored with empty content, but they are
          // still added through their presentation.
          logger.error { "Trying to add an unexpected message type to the chat: ${message.role}" }
          ""
        }
      }
      // The presentation picks how the message is stored: hidden, plain text, markdown, code
      // snippet or commit explanation.
      when (val presentation = presentations[idx]) {
        MessagePresentation.Hidden -> {
          hiddenMessageUpdate(message, content, chat)
        }
        is MessagePresentation.Text.Plain -> {
          plainTextUpdate(message, presentation, chat)
        }
        is MessagePresentation.Text.Markdown -> {
          markdownUpdate(message, presentation, chat)
        }
        is MessagePresentation.CodeSnippet -> {
          codeSnippetUpdate(presentation, chat, message)
        }
        is MessagePresentation.ExplainCommits -> {
          explainCommitsUpdate(presentation, chat, message)
        }
      }
    }
  }
}

// Finds the last chat message whose content equals the given content and appends the
// context generated from the attachments and snippets to it.
internal suspend fun updateLastMessageContent(chat: AiChatEntity, content: String, attachments: List<Pair<AiAttachment, Long>>, snippets: List<Pair<AiAttachmentSnippet, Long>>) {
  // Matches by exact content and takes the last match, so with two identical prompts the newer one
  // is updated. If none matches, it returns without changes.
  val chatMessageEntity = chat.messages()
    .filterIsInstance<ChatMessageEntity>()
    .lastOrNull { it.message.content == content }
    ?: return

  // The input text is built from the stored content plus the attachments and snippets.
  val userMessageInput = generateMessageFromInput(chatMessageEntity.message.content, attachments, snippets)

  val attachmentsList = attachments.map { it.first }
  val snippetsList = snippets.map { it.first }

  // Each progress message from context generation replaces the message content in its own
  // transaction, so the user sees progress before the final text.
  val userMessageContext = generateMessageContext(attachmentsList, snippetsList) { progressMessage ->
    change {
      chatMessageEntity.updateMessageContentChange(progressMessage)
    }
  }

  // A null context leaves only the input text.
  val contentWithContext = userMessageInput + userMessageContext.orEmpty()

  change {
    shared {
      // The final content overwrites the last progress text written by the callback.
      chatMessageEntity.updateMessageChange(contentWithContext)
    }
  }
}

/**
 * Turns HTTP and network failures into a user-facing error meta; any other error is rethrown, so
 * callers must catch it themselves.
 */
internal fun createChatErrorMessage(error: Throwable): ChatMessageMeta.Error {
  val (title, description) = when {
      error is HTTPStatusException -> {
        val errorMessages = error.toUserVisibleMessage()
        errorMessages.title to errorMessages.description
      }
      isNetworkConnectionError(error) -> {
        "Server is unavailable." to "Please check your network settings and try again."
      }
      else -> throw error
    }
  // The stored content keeps the error string and the full stack trace for the raw view.
  val content = error.toString() + "\n" + error.stackTraceToString()
  return ChatMessageMeta.Error(title, description, content)
}

/**
 * Copies the message with new content for the four listed types; any other type, such as a
 * function call message, is returned unchanged and the new content is dropped.
 */
internal fun AiChatMessage.updateContent(newContent: String): AiChatMessage =
  when (this) {
    is AiChatSystemMessage -> copy(content = newContent)
    is AiChatUserMessage -> copy(content = newContent)
    is AiChatAssistantMessage -> copy(content = newContent)
    is AiChatFunctionResponseMessage -> copy(content = newContent)
    else -> this
  }

/**
 * Creates or reuses the chat message with messageUid and runs body against it. A failure in body
 * is recorded on the message instead of being rethrown, and the message is always marked as
 * created at the end.
 */
suspend fun createNewVisibleMessage(
  pluginScope: PluginScope,
  parentChat: AiChatEntity,
  messageUid: UID = UID.random(),
  body: suspend CoroutineScope.(visibleMessage: ChatMessageEntity) -> Unit,
) {
  // The default random UID almost always creates a new shared message; passing an existing UID
  // lets body continue writing into that message.
  val chatMessage = entity(ChatMessageEntity.MessageUIDAttr, messageUid) ?: change {
    shared {
      AiChatMessageProvider.createMessageChange(parentChat, messageUid)
    }
  }
  try {
    catching {
      // withEntities ties body to both the chat and the message entity it writes to.
      withEntities(parentChat, chatMessage) {
        body(chatMessage)
      }
    }.getOrElse { error ->
      change {
        shared { chatMessage.failureMessageChange(error) }
      }
    }
  } finally {
    // The created mark is applied asynchronously through pluginScope, after success or failure
    // alike.
    pluginScope.changeAsync {
      shared { chatMessage.createdMessageChange() }
    }
  }
}

/**
 * Applies one streamed model event to the visible message: text is appended, errors become meta,
 * and function calls, responses and task calls are recorded in the chat.
 */
internal suspend fun updateChatMessage(
  event: AiStreamEvent,
  visibleMessage: ChatMessageEntity,
  chat: AiChatEntity,
) {
  when (event) {
    is AiStreamEvent.AiMessage -> updateMessageWithNewChunk(event.message, visibleMessage)
    is AiStreamEvent.AiError.TypedError -> change {
      shared {
        typedErrorUpdate(visibleMessage, event)
      }
    }

    is AiStreamEvent.AiError.UnexpectedError -> change {
      shared {
        unexpectedErrorUpdate(visibleMessage, event)
      }
    }

    is AiStreamEvent.AiFunctionEvent.AiFunctionCall -> {
      // A chunk is built only when the function can produce one; otherwise null goes to
      // functionCallUpdate.
      val chunk = (event.function as? AiToolChunkProducer)?.create(event.args)
      change {
        shared {
          functionCallUpdate(event, chat, chunk, visibleMessage)
        }
      }
    }

    is AiStreamEvent.AiFunctionEvent.AiFunctionResponse,
    is AiStreamEvent.AiTaskCall,
      -> change {
      shared {
        // Function responses and task calls are recorded the same way.
        responseUpdate(visibleMessage, event, chat)
      }
    }

    is AiStreamEvent.AiError.ExceededLimitOfFunctionCalls ->
      error("Should be handle above")
  }
}

/**
 * Appends chunk to the full message content, re-chunks the whole text and stores it. Example:
 * stored "Hel" plus chunk "lo" passes "Hello" to content, and the updated entity is returned from
 * the transaction.
 */
suspend fun updateMessageWithNewChunk(
  chunk: String,
  message: ChatMessageEntity,
  content: suspend (String, ChatMessageEntity) -> Pair<ChatMessageMeta?, List<ChatMessageChunk>> = ::buildChunkedMessage,
): ChatMessageEntity {
  val aiMessage = message.message.updateContent(message.message.content + chunk)
  val (meta, chunkedContent) = content(aiMessage.content, message)
  return change {
    shared {
      chunkUpdate(message, meta, aiMessage, chunkedContent)
    }
  }
}

/**
 * Unlike updateContent, this covers function call messages but not function response messages,
 * which read as empty.
 */
val AiChatMessage.content: String
  get() = when (this) {
    is AiChatSystemMessage -> content
    is AiChatUserMessage -> content
    is AiChatAssistantMessage -> content
    is AiChatFunctionCallMessage -> content
    else -> ""
  }

/**
 * Returns every chat component except snippet attachments, oldest first; history, regeneration and
 * deletion all depend on this time order.
 */
fun AiChatEntity.messages(): List<ChatComponentEntity> =
  entities(ChatComponentEntity.ParentChatAttr, this)
    .filterNot { it is ChatSnippetAttachmentEntity }
    .sortedBy { it.time }

/**
 * Hidden components are skipped, so the meta lands on the last message the user can see.
 */
fun AiChatEntity.lastMessageWithMeta(): ChatMetaComponentEntity? =
  messages().lastOrNull { it is ChatMetaComponentEntity && !it.hidden } as? ChatMetaComponentEntity

/**
 * A null UID returns null without scanning; with duplicate UIDs the latest message wins.
 */
fun AiChatEntity.messageByUid(messageUID: UID?): ChatMessageEntity? {
  if (messageUID == null) return null
  return messages().filterIsInstance<ChatMessageEntity>().lastOrNull { it.messageUID == messageUID }
}

/**
 * Only payload components take part in the history sent to the model.
 */
fun AiChatEntity.history(): List<AiChatMessage> =
  messages().filterIsInstance<ChatPayloadComponentEntity>().map { it.message }

/*
 * Part of the AI chat API internals: helpers that read chat history and attachments,
 * delete history, build message options, create the assistant tab entities and open a new chat.
 */

internal fun AiChatEntity.historyByCurrentThread(): List<AiChatMessage> {
  // Same as history, but limited to messages of the chat's current thread.
  val thread = currentThread
  return messages()
    .filterIsInstance<ChatPayloadComponentEntity>()
    .filter { it.thread == thread }
    .map { it.message }
}

/**
 * Returns exactly the snippet attachments that messages() leaves out, in the same time order.
 */
internal fun AiChatEntity.attachedSnippets(): List<ChatSnippetAttachmentEntity> =
  entities(ChatComponentEntity.ParentChatAttr, this)
    .filterIsInstance<ChatSnippetAttachmentEntity>()
    .sortedBy { it.time }

/**
 * Example: messages [A, B, C, D] with entity B delete C and D, and also B when inclusive. If
 * entity is not in messages(), takeLastWhile returns the whole list, so every message is deleted.
 */
internal suspend fun AiChatEntity.deleteHistoryUntil(entity: ChatComponentEntity, inclusive: Boolean = true) {
  change {
    messages().takeLastWhile { it != entity }.forEach { delete(it) }
    if (inclusive) {
      delete(entity)
    }
  }
}

/**
 * Turns the agent state into button flags: the action, add-to-chat and save buttons need a
 * completed state, and regenerate defaults to completed or error unless allowRegenerateButton is
 * set.
 */
internal fun createOptions(
  state: AiAgentState<AiProject>,
  waitingForResponse: () -> Boolean,
  allowRegenerateButton: Boolean? = null,
  secondaryText: String? = null): ChatMessageChunk.ProjectTemplateChunk.Options {
  val completed = state is AiAgentState.Completed<*>
  return ChatMessageChunk.ProjectTemplateChunk.Options(
    useAction = completed,
    projectLoading = state is AiAgentState.InProgress<*>,
    addToChat = completed,
    allowRegenerate = allowRegenerateButton ?: (state is AiAgentState.Completed || state is AiAgentState.Error),
    saveToLocal = completed,
    saveToGlobal = completed,
    text = when {
      // A non-blank secondaryText always wins over the computed text.
      !secondaryText.isNullOrBlank() -> secondaryText
      // In progress but no longer waiting for a response means the stream was stopped, so the text
      // says so.
      state is AiAgentState.InProgress<*> && !waitingForResponse() -> "Generation stopped"
      else -> ""
    }
  )
}

/**
 * Creates a local tab entity and its shared counterpart for chat. The receive end of the new
 * command channel is what handleChatCommands later consumes.
 */
fun ChangeScope.createAiAssistantTabEntity(chat: AiChatEntity): AiAssistantTabEntity {
  // The channel pair is created with 1024 as its argument, and both ends are stored on the tab.
  val (sendChannel, receiveChannel) = channels<AiChatCommand>(1024)
  val sharedTab = shared {
    new(AiAssistantSharedTabEntity) {
      AiAssistantSharedTabEntity.chatAttr set chat
    }
  }
  val tab = new(AiAssistantTabEntity) {
    AiAssistantTabEntity.chat set chat
    AiAssistantTabEntity.sharedTab set sharedTab
    AiAssistantTabEntity.sendChannel set sendChannel
    AiAssistantTabEntity.receiveChannel set receiveChannel
    // Falls back to defaultChatType() when the chat has no stored type, as
    // requestAiWithChatHistory does.
    AiAssistantTabEntity.chatType set (chat.type ?: defaultChatType())
    AiAssistantTabEntity.historyLength set 15
    AiAssistantTabEntity.showThreadsList set false
  }
  return tab
}

/**
 * Opens a new chat view with a location that has no chat UID. It returns null when navigation
 * gives no view or the view's user entity is not an assistant tab.
 */
suspend fun navigateAndCreateNewChat(
  window: WindowEntity,
  targetTabGroup: TabGroupEntity?,
  source: AiChatSource,
  type: AiChatType): AiAssistantTabEntity? =
  (aiChatViewType.navigate(
    location = AiChatLocation(null, source, type),
    ShowOpts(targetTabGroup = targetTabGroup, targetWindow = window)))
    ?.userEntity as? AiAssistantTabEntity

/**
 * Markdown text for one feature toggle: the key in backticks, then its description on the next
 * line.
 */
internal fun AiFeatureToggle.handleChatCommandString() = "`$key`\n$description"

/**
 * Runs one command from a tab's channel; collectLatest in handleChatCommands cancels this call
 * when a newer command arrives.
 */
internal suspend fun handleChatCommand(command: AiChatCommand, chatTabEntity: AiAssistantTabEntity, chat: AiChatEntity, pluginScope: PluginScope) {
    // When the auth dialog is shown, the command is dropped entirely.
    if (showAiAuthErrorDialogIfNeeded()) {
        return
    }

    when (command) {
        AiChatCommand.Stop -> {
            change {
                // Cancels the running saga and clears the field in one transaction; the
                // requestWithProgress awaiting it then sees the cancellation.
                chatTabEntity.currentRequest?.cancel()
                update(chatTabEntity) {
                    it[AiAssistantTabEntity.currentRequest] = null
                }
            }
        }

        is AiChatCommand.Regenerate -> {
            // Regenerates from the newest user message or task call; with none the command does
            // nothing.
            val messageToRegen = chat.messages().lastOrNull { it.isUserMsg || it.isTaskCall } ?: return

            when (messageToRegen) {
                is ChatMessageEntity,
                is ChatCommitWidgetEntity,
                -> {
                    // Keeps the message to regenerate and deletes everything after it, then
                    // requests again with regeneration set.
                    chat.deleteHistoryUntil(messageToRegen, inclusive = false)
                    requestAiWithChatHistory(chatTabEntity, pluginScope, true)
                }
                is ChatAgentMessageEntity -> {
                    when(val data = messageToRegen.data) {
                        is AiAgentData.AiProjectData -> {
                            // Deletion happens inside the progress block, so it is part of the
                            // request that Stop can cancel.
                            pluginScope.requestWithProgress(chatTabEntity) {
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
                            // Empty agent data is logged and nothing is regenerated.
                            logger.error { "Unexpected regenerate message" }
                        }
                    }
                }
                else -> return
            }
        }

        is AiChatCommand.SendPrompt -> {
            // Stores the prompt's messages with their presentations, then sends the whole history.
            addMessagesToChat(command.prompt.messages, command.presentations, chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope)
        }

        is AiChatCommand.NewRequest -> {
            // Wraps the raw user input as a one-message prompt.
            val prompt = prompt(actionModelId, "chat user message") {
                user(command.userInput)
            }
            addMessagesToChat(prompt.messages, listOf(command.presentation), chat)
            // Attachment and snippet context is appended inside the request;
            // updateLastMessageContent finds the message by the same userInput.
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
            // Deploys the given project directory as a tracked request on this tab.
            pluginScope.requestWithProgress(chatTabEntity) {
                localProjectDeploy(
                    pluginScope = pluginScope,
                    chat = chatTabEntity.chat,
                    projectDir = command.projectDir,
                )
            }
        }

        is AiChatCommand.CallTask -> {
            // The task call is stored as a chat message before the history is sent.
            addMessagesToChat(listOf(command.call.toAiChatMessage()), listOf(command.presentation), chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope)
        }

        is AiChatCommand.AiProjectRequest -> {
            val messages = chat.messages()
            // The system prompt is added only when the first message is not already a system
            // message. Example: an empty chat gets [system, user] with presentations [Hidden,
            // Plain].
            val hasSystemMessage = (messages.firstOrNull() as? ChatMessageEntity)?.message is AiChatSystemMessage
            val prompt = prompt(actionModelId, "chat create project user request") {
                if (!hasSystemMessage) {
                    system(aiProjectSystemPrompt)
                }
                user(command.userInput)
            }
            val presentations = buildList {
                // Keeps presentations the same length as the prompt messages, so addMessagesToChat
                // pairs them by index.
                if (!hasSystemMessage) add(MessagePresentation.Hidden)
                add(MessagePresentation.Text.Plain(command.userInput))
            }
            addMessagesToChat(prompt.messages, presentations, chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope) {
                // Only attachments are added as context here; no snippets are passed.
                updateLastMessageContent(chat, command.userInput, command.attachments, emptyList())
            }
            return
        }
        is AiChatCommand.GenerateUnitTests -> {
            // Example: "FooTest.kt" gives "kt"; a name without a dot or a missing path gives "".
            val extension = command.documentUnderTest.locationFileAddress?.path?.name?.substringAfterLast(".", "").orEmpty()
            // The suite is created before the request, so the UnitTestGeneration path can find it
            // by chat UID.
            val testSuite: TestSuiteEntity = change {
                shared {
                    testSuiteEntityLambda(chat, extension, command)
                }
            }
            // Generation runs in pluginScope alongside the chat request and is not awaited here.
            pluginScope.launch {
                withEntities(testSuite) {
                    testSuite.generateUnitTestsBlock(command)
                }
            }
            addMessagesToChat(command.prompt.messages, command.presentations, chat)
            requestAiWithChatHistory(chatTabEntity, pluginScope)
        }
        is AiChatCommand.AttachSnippets -> {
            // The current attachments are read outside the transaction and passed to the lambda.
            val attachments = chat.attachedSnippets().map { it.attachment }
            change {
                shared {
                    command.attachSnippetsLambda(attachments, chat)
                }
            }
            return
        }

        is AiChatCommand.ShowFeatureKeys -> {
            // Builds a markdown list of feature keys, enabled first and then disabled, each group
            // sorted by key.
            val featureKeyTitle = "**Enabled:**\n"
            val enabledFeatures = AiFeature.all()
                .sortedBy { feature -> feature.key }
                .filter { feature -> feature.isEnabled() }
                .joinToString("\n\n") { feature -> feature.enabledFeatureText() }

            val disabledFeaturesTitle = "**Disabled:**\n"

            val disabledFeatures = AiFeature.all()
                .sortedBy { feature -> feature.key }
                .filter { feature -> !feature.isEnabled() }
                .joinToString("\n\n") { feature -> feature.disabledFeatureText() }

            // Example layout: "**Enabled:**\n" followed by the enabled entries, a blank line, then
            // "**Disabled:**\n" and the disabled entries.
            val message = "$featureKeyTitle$enabledFeatures\n\n$disabledFeaturesTitle$disabledFeatures"

            // Added as a markdown user message only; no model request follows.
            addMessagesToChat(
                listOf(AiChatUserMessage(message)),
                listOf(MessagePresentation.Text.Markdown(message)),
                chat
            )
        }

        is AiChatCommand.WorkspaceInfoCmd -> {
            // One text block per workspace info entity, separated by blank lines, shown without a
            // model request.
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
