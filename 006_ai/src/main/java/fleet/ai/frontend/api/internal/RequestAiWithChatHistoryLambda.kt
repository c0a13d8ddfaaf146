/*
 * Starts test-suite generation for one chat message and passes the streamed events to a collector,
 * all within one suspending call. The chat history and the report object are built once and shared
 * by the request and the collector. The call returns only after the response has been fully
 * collected.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.functions.QuestionUserTool
import fleet.ai.frontend.testspark.api.TestSuiteDocumentEntity
import fleet.ai.frontend.testspark.api.TestSuiteEntity
import fleet.ai.frontend.testspark.api.generateUnitTestsRequest
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope

/**
 * Starts a unit-test generation request from the chat history and streams the reply into a
 * TestGenerationEventCollector.
 */
internal class RequestAiWithChatHistoryLambda(
  private val regeneration: Boolean,
  private val pluginScope: PluginScope,
  private val chatTabEntity: AiAssistantTabEntity,
  private val testSuiteEntity: TestSuiteEntity,
  private val testSuiteDocument: TestSuiteDocumentEntity,
) {
  suspend operator fun invoke(scope: CoroutineScope, message: ChatMessageEntity) {
    // Only a first request marks the suite as waiting on a user response; a regeneration leaves
    // the flag as it is.
    if (!regeneration) {
      change { testSuiteEntity.userResponseInFlight = true }
    }

    // Given to the request as its only tool and built around this message's UID.
    val askUserPreference = QuestionUserTool(
      pluginScope = pluginScope,
      chatEntity = chatTabEntity,
      messageUid = message.messageUID,
      invokeCases = listOf(
        "Use this tool to ask a user about their preference of testing and mocking frameworks to use for test generation",
        "Use this tool action BEFORE generating a test suite to match the user's preference"
      )
    )
    // History is read once here, so the request and the collector get the same value.
    val history = chatTabEntity.chat.history()
    // A missing language id is passed on as null.
    val reporter = AiReports.TestGeneration(chatTabEntity.chat.source, testSuiteEntity.languageId?.id)
    val response = generateUnitTestsRequest(
      chatTabEntity,
      history,
      listOf(askUserPreference),
      reporter,
    )
    // Suspends until the response flow completes.
    response.collect(TestGenerationEventCollector(chatTabEntity, history, reporter, message, testSuiteEntity, testSuiteDocument))
  }
}
