/*
 * Gathers the database changes the chat makes, and the functions the chat calls by name, most of
 * which hand over to one-function classes of the package. A chat view opens the chat found by uid
 * or creates a new shared one, then adds a tab and a view for it. Messages are created shared, one
 * per presentation of a prompt message. An answer message starts empty and unfinished; it is then
 * filled with chunks and either given an error meta or marked finished. The rest covers test suite
 * generation, snippet attachments, feature texts, and naming a chat by asking a cheap model.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import fleet.ai.common.AiChatSnippetAttach
import fleet.ai.common.ChatMessageMeta
import fleet.ai.common.MessagePresentation
import fleet.ai.common.ext.createSnippet
import fleet.ai.common.ext.ellipsise
import fleet.ai.common.prompt
import fleet.ai.common.prompts.cheapActionModelId
import fleet.ai.common.system
import fleet.ai.common.user
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.requestLlmSync
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.testspark.api.TestSuiteDocumentEntity
import fleet.ai.frontend.testspark.api.TestSuiteEntity
import fleet.ai.frontend.view.AiAssistantToolFocus
import fleet.ai.frontend.view.aiAssistantTool
import fleet.common.ai.AiFeatureToggle
import fleet.frontend.document.mutate
import fleet.frontend.navigation.locationViewType
import fleet.frontend.navigation.newViewEntity
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.withKey
import fleet.navigation.frontend.api.aiChatViewType
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope

/**
 * The chat view type: a location with a chat uid shows that chat, one without it a new, empty chat of the location's
 * type, each in a tab of its own.
 */
internal fun ContributionScope.registerAiChatViewType() {
  // Everything runs in one change, so finding or creating the chat, its tab and its view are
  // applied together.
  locationViewType(aiChatViewType) { location ->
    change {
      // A uid with no matching chat falls through to creating a chat, as does a location without a
      // uid. The new chat gets a fresh uid of its own, not the location's uid.
      val chat = location.uid?.let { entity(AiChatEntity.uidAttr, it) } ?: shared {
        withKey(UID.random()) {
          new(AiChatEntity) {
            it[AiChatEntity.uidAttr] = UID.random()
            it[AiChatEntity.typeAttr] = location.type
            it[AiChatEntity.sourceAttr] = location.source
            // A new chat keeps the empty chat name until assignChatName sets one.
            it[AiChatEntity.nameAttr] = EmptyChatName
          }
        }
      }
      val tab = createAiAssistantTabEntity(chat)
      // Actions performed in the view get its tab.
      newViewEntity(aiChatViewType, tab, chat.name) { aiAssistantTool(tab) }.also { it.view.actionContext(AiAssistantToolFocus(tab)) }
    }
  }
}

// The messages added to the chat, one for each presentation of a prompt message.

internal fun ChangeScope.hiddenMessageUpdate(message: AiChatMessage, content: String, chat: AiChatEntity) {
  // Keeps the prompt message, but the entity is marked hidden and its chunked content is null.
  shared { ChatMessageEntity(message, null, chat, UID.random(), hidden = true) }
}

internal fun ChangeScope.plainTextUpdate(message: AiChatMessage, presentation: MessagePresentation.Text.Plain, chat: AiChatEntity) {
  // One plain-text chunk holding the presentation's content; the markdown variant below differs
  // only in its chunk type.
  shared { ChatMessageEntity(message, listOf(ChatMessageChunk.Text.Plain(presentation.content)), chat, UID.random()) }
}

internal fun ChangeScope.markdownUpdate(message: AiChatMessage, presentation: MessagePresentation.Text.Markdown, chat: AiChatEntity) {
  shared { ChatMessageEntity(message, listOf(ChatMessageChunk.Text.Markdown(presentation.content)), chat, UID.random()) }
}

internal fun ChangeScope.codeSnippetUpdate(presentation: MessagePresentation.CodeSnippet, chat: AiChatEntity, message: AiChatMessage) {
  shared {
    // The message is created first with no chunks, because the snippet is created for it.
    val entity = ChatMessageEntity(message, emptyList(), chat, UID.random())
    val snippet = createSnippet(0, entity, presentation.language, presentation.code)
    // The chunk refers to the snippet by its durable id, so the snippet has to exist before this
    // line. It is marked as an example and has empty line patches.
    entity.chunkedContent = listOf(ChatMessageChunk.CodeSnippet(snippet.getRequired(Durable.id), presentation.language, null, CodeSnippetType.Example, CodeSnippetLinePatches()))
  }
}

internal fun ChangeScope.explainCommitsUpdate(presentation: MessagePresentation.ExplainCommits, chat: AiChatEntity, message: AiChatMessage) {
  // The widget is built with no meta.
  shared { ChatCommitWidgetEntity(presentation.shas, presentation.worktree, chat, message, meta = null) }
}

/** The message with its new content, meta and chunks. */
internal fun SharedChangeScope.chunkUpdate(message: ChatMessageEntity, meta: ChatMessageMeta?, aiMessage: AiChatMessage, chunks: List<ChatMessageChunk>): ChatMessageEntity {
  // All three fields are overwritten rather than appended to, so chunks must be the message's
  // whole chunk list so far.
  message.message = aiMessage
  message.meta = meta
  message.chunkedContent = chunks
  return message
}

/** Makes the message an answer is written into, empty and not finished until its request ends. */
internal object AiChatMessageProvider {
  context(scope: SharedChangeScope)
  /**
   * Starts with an empty assistant text and an in-progress meta, so the answer shows as being
   * generated. finished stays false until createdMessageChange sets it.
   */
  fun createMessageChange(chat: AiChatEntity, uid: UID): ChatMessageEntity =
    scope.ChatMessageEntity(AiChatAssistantMessage(""), emptyList(), chat, uid, ChatMessageMeta.InProgress("Generating answer".ellipsise()), finished = false)
}

internal fun ChatMessageEntity.failureMessageChange(error: Throwable) {
  // Only the meta changes: finished is left as it is, and chunks already streamed stay.
  meta = createChatErrorMessage(error)
}

internal fun ChatMessageEntity.createdMessageChange() {
  finished = true
}

// The bodies that the one-function classes of this package hold, under the names the chat calls them.

internal fun SharedChangeScope.typedErrorUpdate(visibleMessage: ChatMessageEntity, event: AiStreamEvent) = UpdateChatMessageErrorLambda(visibleMessage, event)(this)

/**
 * Like the wrapper above, this builds its one-function object and calls it at once in the given
 * scope; the object is not kept.
 */
internal fun SharedChangeScope.unexpectedErrorUpdate(visibleMessage: ChatMessageEntity, event: AiStreamEvent) = UpdateChatMessageUnexpectedErrorLambda(visibleMessage, event)(this)

internal fun SharedChangeScope.functionCallUpdate(event: AiStreamEvent, chat: AiChatEntity, chunk: ChatMessageChunk?, visibleMessage: ChatMessageEntity) =
  UpdateChatMessageFunctionCallLambda(event, chat, chunk, visibleMessage)(this)

internal fun SharedChangeScope.responseUpdate(visibleMessage: ChatMessageEntity, event: AiStreamEvent, chat: AiChatEntity) = UpdateChatMessageResponseLambda(visibleMessage, event, chat)(this)

context(scope: ChangeScope)
/**
 * Opens its own shared change from a plain change scope, unlike updateMessageChange, which is
 * given a shared scope already.
 */
internal fun ChatMessageEntity.updateMessageContentChange(content: String) = scope.shared { UpdateContentWithContextLambda(this@updateMessageContentChange, content)(this) }

context(scope: SharedChangeScope)
internal fun ChatMessageEntity.updateMessageChange(contentWithContext: String) = UpdateLastMessageContentLambda(this, contentWithContext)(scope)

/**
 * The outcome of the request comes back as a Result instead of escaping as an exception.
 */
internal suspend fun CoroutineScope.requestSagaBlock(request: suspend () -> Unit): Result<Unit> = RequestWithProgressCatchingLambda(request)(this)

internal fun SharedChangeScope.requestWithProgressUpdate(error: Throwable?, lastMessageWithMeta: ChatMetaComponentEntity) =
  RequestWithProgressErrorHandler(error, lastMessageWithMeta)(this)

/**
 * Returns a body rather than running it: each new visible message it is later called with gets an
 * agent request of its own in this tab.
 */
internal fun newVisibleMessageBody(chatTabEntity: AiAssistantTabEntity): suspend CoroutineScope.(ChatMessageEntity) -> Unit =
  { message -> requestAgentForMessage(chatTabEntity, message) }

internal fun testSuiteBody(
  regeneration: Boolean,
  pluginScope: PluginScope,
  chatTabEntity: AiAssistantTabEntity,
  testSuiteEntity: TestSuiteEntity,
  testSuiteDoc: TestSuiteDocumentEntity,
): suspend CoroutineScope.(ChatMessageEntity) -> Unit = RequestAiWithChatHistoryLambda(regeneration, pluginScope, chatTabEntity, testSuiteEntity, testSuiteDoc)::invoke

internal fun createAgentCallback(message: ChatMessageEntity, chatTabEntity: AiAssistantTabEntity) = aiResponseUpdater(message, chatTabEntity)

internal fun SharedChangeScope.testSuiteEntityLambda(chat: AiChatEntity, extension: String, command: AiChatCommand) = testSuiteEntityCreator(chat, extension, command)(this)

/** The generated test suite, kept on the suite and shown in its document. */
internal fun ChangeScope.unitTestSnippetUpdate(testSuite: TestSuiteEntity, code: String, testSuiteDocument: TestSuiteDocumentEntity) {
  // The suite keeps the code as text, and the document's whole range, 0 to its char count, is
  // replaced with the same text, so the two stay equal.
  testSuite.snippet = code
  testSuiteDocument.document.mutate(this) { replaceRange(andel.text.TextRange(0, text.charCount), code) }
}

/** Keeps what the suite held before this generation, so that a later message can continue from it. */
internal suspend fun TestSuiteEntity.generateUnitTestsBlock(command: AiChatCommand.GenerateUnitTests) {
  change { PreviousSnippetUpdate(this@generateUnitTestsBlock)(this) }
}

/** Attaches the snippets that are not attached yet, each in a document of its own. */
context(scope: SharedChangeScope)
/**
 * Subtracting the set of existing attachments means a snippet that is already attached is not
 * added again. The language passed for a snippet is the text after the last dot of the file's last
 * path segment: Main.kt gives kt, and a segment with no dot is passed whole. Without a file the
 * language is null, and no message owns the snippet.
 */
internal fun AiChatCommand.AttachSnippets.attachSnippetsLambda(existing: List<AiChatSnippetAttach>, chat: AiChatEntity) {
  (snippets - existing.toSet()).forEach { attach ->
    val snippet = scope.createSnippet(0, null, attach.fileAddress?.path?.lastOrNull()?.substringAfterLast('.'), attach.selectedText)
    scope.ChatSnippetAttachmentEntity(UID.random(), attach, chat, snippet)
  }
}

internal fun AiFeatureToggle.enabledFeatureText(): CharSequence = enabledFeatureLabel { it.handleChatCommandString() }(this)

internal fun AiFeatureToggle.disabledFeatureText(): CharSequence = disabledFeatureLabel { it.handleChatCommandString() }(this)

internal fun WorkspaceInfoEntity.workspaceInfoText(): CharSequence = workspaceInfoDescription(this)

/** Names the chat after what its first messages ask, as the model sums it up. */
internal suspend fun assignChatName(chat: AiChatEntity) {
  // Only the user's messages are joined, one per line; the model's answers are left out of the
  // prompt.
  val conversation = chat.history().filterIsInstance<AiChatUserMessage>().joinToString("\n") { it.content }
  val prompt = prompt(cheapActionModelId, "chat name") {
    system("Name the conversation in at most five words. Answer with the name only.")
    user(conversation)
  }
  // Takes the first non-blank line, trimmed and cut to 60 characters: "\n  Fix login bug \n" gives
  // "Fix login bug". A failed request, or an answer with only blank lines, returns early and keeps
  // the old name.
  val name = requestLlmSync(prompt).getOrNull()?.lines()?.firstOrNull { it.isNotBlank() }?.trim()?.take(60) ?: return
  // Written in a change of its own after the request returns, since the request suspends outside
  // any change.
  change { shared { chat.name = name } }
}

/**
 * The JvmName keeps each of these receiver overloads apart from the function it calls. That
 * function takes the plugin scope as its first argument and would otherwise compile to the same
 * JVM signature.
 */
@JvmName("createNewVisibleMessageIn")
internal suspend fun PluginScope.createNewVisibleMessage(parentChat: AiChatEntity, body: suspend CoroutineScope.(visibleMessage: ChatMessageEntity) -> Unit) =
  createNewVisibleMessage(this, parentChat, body = body)

@JvmName("requestWithProgressIn")
internal suspend fun PluginScope.requestWithProgress(chatTabEntity: AiAssistantTabEntity, request: suspend () -> Unit) =
  requestWithProgress(this, chatTabEntity, request)

@JvmName("chatSystemPromptIn")
internal suspend fun PluginScope.chatSystemPrompt(tab: AiAssistantTabEntity, message: ChatMessageEntity? = null) = chatSystemPrompt(this, tab, message)
