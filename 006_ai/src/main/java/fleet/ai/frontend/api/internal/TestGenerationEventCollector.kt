/*
 * Routes each unit test generation event by its kind. Message chunks update the test suite message
 * and document, function calls and responses update the chat message, and hitting the
 * function-call limit starts a continuation request.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.testspark.api.TestSuiteDocumentEntity
import fleet.ai.frontend.testspark.api.TestSuiteEntity
import fleet.ai.frontend.testspark.api.UnitTestGenerationEvent
import fleet.ai.frontend.testspark.api.generateUnitTestsRequest
import kotlinx.coroutines.flow.FlowCollector

internal class TestGenerationEventCollector(
  private val chatTabEntity: AiAssistantTabEntity,
  private val history: List<AiChatMessage>,
  private val reporter: AiReports.TestGeneration,
  private val message: ChatMessageEntity,
  private val testSuiteEntity: TestSuiteEntity,
  private val testSuiteDocument: TestSuiteDocumentEntity
) : FlowCollector<UnitTestGenerationEvent> {
  override suspend fun emit(event: UnitTestGenerationEvent) {
    val aiEvent = event.event
    val state = event.state
    when(aiEvent) {
      is AiStreamEvent.AiError.ExceededLimitOfFunctionCalls -> {
        // The continuation sends the same history with an empty list as its third argument. Only
        // its AI message chunks are applied, through the chunk collector.
        val continuationFlow = generateUnitTestsRequest(chatTabEntity, history, emptyList(), reporter)

        AiMessageOnlyFlow(continuationFlow).collect(
          UnitTestGenerationChunkCollector(message, testSuiteEntity, testSuiteDocument)
        )
      }

      // A null event is handled like a message chunk, using the event's state.
      null, is AiStreamEvent.AiMessage -> {
        updateUnitTestGenerationMessageWithNewChunk(state, message, testSuiteEntity, testSuiteDocument)
      }

      is AiStreamEvent.AiFunctionEvent.AiFunctionCall, is AiStreamEvent.AiFunctionEvent.AiFunctionResponse -> {
        updateChatMessage(
          event = aiEvent,
          visibleMessage = message,
          chat = chatTabEntity.chat,
        )
      }

      else -> error("Unexpected message")
    }
  }
}
