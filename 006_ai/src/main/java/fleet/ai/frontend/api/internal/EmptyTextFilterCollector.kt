/*
 * Sits between a stream source and its downstream collector, forwarding every event unchanged
 * except text chunks whose content is empty.
 */
package fleet.ai.frontend.api.internal

import kotlinx.coroutines.flow.FlowCollector

// Drops text chunks with empty content
internal class EmptyTextFilterCollector(
  private val downstream: FlowCollector<AiStreamData>,
) : FlowCollector<AiStreamData> {

  override suspend fun emit(value: AiStreamData) {
    if (!(value is AiStreamText && value.content.isEmpty())) {
      downstream.emit(value)
    }
  }
}
