/*
 * Wraps an upstream flow so that each collection routes its events through
 * EmptyTextFilterCollector, and filtering starts only when a collector starts collecting.
 */
package fleet.ai.frontend.api.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Upstream flow without empty text chunks
internal class EmptyTextFilterFlow(
  private val upstream: Flow<AiStreamData>,
) : Flow<AiStreamData> {

  override suspend fun collect(collector: FlowCollector<AiStreamData>) {
    upstream.collect(EmptyTextFilterCollector(collector))
  }
}
