/*
 * Converts each LLM stream chunk to AiStreamData and forwards it to a downstream that also accepts
 * null results.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.model.llm.data.stream.LLMStreamData
import kotlinx.coroutines.flow.FlowCollector

internal class LlmStreamMapCollector(private val downstream: FlowCollector<AiStreamData?>) : FlowCollector<LLMStreamData> {
  override suspend fun emit(value: LLMStreamData) {
    val data = value.toAiStreamData()
    downstream.emit(data)
  }
}
