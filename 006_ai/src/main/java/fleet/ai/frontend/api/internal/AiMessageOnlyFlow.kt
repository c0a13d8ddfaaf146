/*
 * Wraps an upstream flow so that each collection re-collects it and hands on only its AI message
 * events.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.testspark.api.UnitTestGenerationEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AiMessageOnlyFlow(private val upstream: Flow<UnitTestGenerationEvent>) : Flow<UnitTestGenerationEvent> {
  override suspend fun collect(collector: FlowCollector<UnitTestGenerationEvent>) {
    // The upstream items pass through AiMessageOnlyCollector.
    upstream.collect(AiMessageOnlyCollector(collector))
  }
}
