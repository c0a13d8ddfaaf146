package fleet.ai.frontend.api.internal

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
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitForNotNull
import fleet.navigation.frontend.api.AiChatType

/**
 * Dispatches on the chat's type. `messagesUpdateBeforeRequest` is used only by the LLM and Tasks
 * branch, and `regeneration` only by the unit-test branch.
 */
private suspend fun requestAiWithChatHistory(
  chatTabEntity: AiAssistantTabEntity,
  pluginScope: PluginScope,
  regeneration: Boolean = false,
  messagesUpdateBeforeRequest: suspend () -> Unit = {},
) {
  // A chat with no stored type is handled as `defaultChatType()`.
  when (chatTabEntity.chat.type ?: defaultChatType()) {
    AiChatType.Tasks,
    AiChatType.LLM -> {
      requestWithProgress(pluginScope, chatTabEntity) {
        // Suspends until the provider yields a non-null configuration.
        val grazieConfiguration = waitForNotNull { grazieConfigurationProvider() }

        withActiveGrazieConfiguration(grazieConfiguration) {
          val grazieChatRequest = chatRequestBody(
            messagesUpdateBeforeRequest = messagesUpdateBeforeRequest,
            project = chatTabEntity.chat.project,
            grazieConfiguration = grazieConfiguration
          )

          val configuration = object : AiRegisteringClient.Configuration {
            override val responseTimeout: Duration
              get() = grazieRequestTimeout

            override val keepAliveTimeout: Duration
              get() = grazieRequestTimeout

          }
          // The token is read lazily on each use by the client, so a null `jwtToken` fails there
          // rather than here.
          val grazieClient = AiRegisteringClient(suspend { jwtToken ?: error("jwt Token is expected here") }, configuration)

          grazieClient.createStream(
            chatId = chatTabEntity.chat.uid,
            profile = grazieEditorProfile(),
            request = GrazieToolCallingChatRequest(
              messages = grazieChatRequest.messages.map { it.toGrazieMessage() },
              tools = grazieChatRequest.tools),
            prompt = grazieChatRequest.prompt,
            parameters = grazieChatRequest.parameters,
            allowNonAuthenticatedCall = grazieChatRequest.allowNonAuthenticatedCall,
          ).collectStream(chatTabEntity.chat, pluginScope)
        }
      }
    }
    // Docker workspace chats must never reach this function; this throws `IllegalStateException`.
    AiChatType.WorkspaceInDocker -> error("Unexpected call")
    AiChatType.AiProject, AiChatType.NewProjectTemplate -> {
      requestWithProgress(pluginScope, chatTabEntity) {
        createNewVisibleMessage(pluginScope, chatTabEntity.chat, body = newVisibleMessageBody(chatTabEntity))
      }
    }
    AiChatType.UnitTestGeneration -> {
      requestWithProgress(pluginScope, chatTabEntity) {
        // Finds the test suite whose chat id equals this chat's uid. It is null when none exists.
        val testSuiteEntity = entity(TestSuiteEntity.AiChatIdAttr, chatTabEntity.chat.uid)

        if (testSuiteEntity == null) {
          logger.warn("TestSuiteEntity for chat with UID '${chatTabEntity.chat.uid}' not found")
          change {
          }
          // Exits only the progress block; no message is created.
          return@requestWithProgress
        }

        val testSuiteDoc = getOrCreateTestSuiteDocument(
          uid = testSuiteEntity.uid,
          snippet = testSuiteEntity.snippet,
          filename = testSuiteEntity.filename,
          languageId = testSuiteEntity.languageId,
          mediaType = testSuiteEntity.mediaType,
        )

        val location = location(of = testSuiteDoc.document)

        // Opens the suite document in the last focused window before the message is added.
        navigate(location, showOpts = ShowOpts(window = lastFocusedWindow()))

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
