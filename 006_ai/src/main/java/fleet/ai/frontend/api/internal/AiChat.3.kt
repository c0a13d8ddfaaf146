package fleet.ai.frontend.api.internal

import andel.text.charSequence
import fleet.ai.common.ChatMessageMeta
import fleet.ai.common.MessagePresentation
import fleet.ai.frontend.testspark.api.TestGenerationState
import fleet.ai.frontend.testspark.api.TestSuiteDocumentEntity
import fleet.ai.frontend.testspark.api.TestSuiteEntity
import fleet.ai.frontend.testspark.api.isGenerationCompleted
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.KLogger

private val logger: KLogger = logger<AiChat>()

private suspend fun updateUnitTestGenerationMessageWithNewChunk(
  state: TestGenerationState,
  visibleMessage: ChatMessageEntity,
  testSuiteEntity: TestSuiteEntity,
  testSuiteDocument: TestSuiteDocumentEntity,
): ChatMessageEntity =
  updateMessageWithNewChunk(state.delta, visibleMessage) { delta, chatMessage ->
    val (_, chunks) = buildChunkedMessage(delta, chatMessage)
    // An error wins over progress. A completed generation without an error gets no meta.
    val metaMessage = when {
      state.error != null -> ChatMessageMeta.Error(
        message = state.error,
        header = "Encountered an error during unit test generation."
      )
      !isGenerationCompleted(state) -> ChatMessageMeta.InProgress(
        message = "Generating unit tests…",
        animated = true,
      )
      else -> null
    }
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

    // No code snippet yet, so the message gets no generation chunk and the document is not
    // touched.
    if (testSuiteSnippetUID == null) {
      metaMessage to filteredChunks
    }
    else {
      // Populate the document.
      val testSuiteSnippet: AiChatSnippetEntity? = testSuiteSnippetUID.byUidOrNull()
      // If the snippet entity is gone, the document is left as is, but the generation chunk is
      // still appended.
      if (testSuiteSnippet != null) {
        val testSuiteCode = testSuiteSnippet.document.text.view().charSequence().toString()
        change {
          unitTestSnippetUpdate(testSuiteEntity, testSuiteCode, testSuiteDocument)
        }
      }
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

suspend fun requestWithProgress(
  pluginScope: PluginScope,
  chatTabEntity: AiAssistantTabEntity,
  request: suspend () -> Unit,
) {
  change {
    chatTabEntity.update {
      // The saga is stored on the tab first, so the await below reads it from the tab.
      it[AiAssistantTabEntity.currentRequest] = pluginScope.saga(chatTabEntity) {
        requestSagaBlock(request)
      }
    }
  }

  var error: Throwable? = null
  try {
    // If await throws, error stays null and the exception propagates after the cleanup. A tab with
    // no currentRequest also yields null.
    error = chatTabEntity.currentRequest?.await()?.exceptionOrNull()
  }
  finally {
    // Clean up the tab state in a separate transaction, even if awaiting the request failed.
    pluginScope.changeAsync {
      chatTabEntity.customSend = null
      // Update the last message meta with the request's error, if any.
      val lastMessageWithMeta = chatTabEntity.chat.lastMessageWithMeta()
      if (lastMessageWithMeta != null) {
        shared {
          requestWithProgressUpdate(error, lastMessageWithMeta)
        }
      }
    }
  }
}

private suspend fun addMessagesToChat(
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
          // The message is still added under its presentation, with empty content.
          logger.error { "Trying to add an unexpected message type to the chat: ${message.role}" }
          ""
        }
      }
      // presentations is paired with messages by index, so it must be at least as long; a shorter
      // list throws inside the transaction.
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
