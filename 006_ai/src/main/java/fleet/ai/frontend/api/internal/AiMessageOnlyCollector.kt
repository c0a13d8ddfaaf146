/*
 * Filters a stream of unit test generation events, passing on to the wrapped collector only those
 * events that are AI messages.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.testspark.api.UnitTestGenerationEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AiMessageOnlyCollector(private val downstream: FlowCollector<UnitTestGenerationEvent>) : FlowCollector<UnitTestGenerationEvent> {
  override suspend fun emit(value: UnitTestGenerationEvent) {
    // Every other event kind, including a null event, is dropped without error.
    if(value.event is AiStreamEvent.AiMessage) {
      downstream.emit(value)
    }
  }
}
