/*
 * Applies the state of every collected event to the chat message, the test suite and its document,
 * whatever the event's kind. It sits behind AiMessageOnlyFlow, so only message chunks reach it.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.testspark.api.TestSuiteDocumentEntity
import fleet.ai.frontend.testspark.api.TestSuiteEntity
import fleet.ai.frontend.testspark.api.UnitTestGenerationEvent
import kotlinx.coroutines.flow.FlowCollector

internal class UnitTestGenerationChunkCollector(
  private val message: ChatMessageEntity,
  private val testSuiteEntity: TestSuiteEntity,
  private val testSuiteDocument: TestSuiteDocumentEntity
) : FlowCollector<UnitTestGenerationEvent> {
  override suspend fun emit(value: UnitTestGenerationEvent) {
    updateUnitTestGenerationMessageWithNewChunk(value.state, message, testSuiteEntity, testSuiteDocument)
  }
}
