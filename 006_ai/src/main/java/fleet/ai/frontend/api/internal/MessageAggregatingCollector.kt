/*
 * Records tool activity from a stream of AI events into a shared message list and passes every
 * event on unchanged. The list and the two Ref holders belong to the caller, which reads them
 * during or after collection.
 */
package fleet.ai.frontend.api.internal

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class MessageAggregatingCollector(
  private val aggregatedMessages: MutableList<AiChatMessage>,
  private val nextIsFunctionOrTaskCall: Ref.BooleanRef,
  private val countFunctionOrTaskCalls: Ref.IntRef,
  private val flow: FlowCollector<AiStreamEvent>,
) : FlowCollector<AiStreamEvent> {
  override suspend fun emit(event: AiStreamEvent) {
    when (event) {
      is AiStreamEvent.AiFunctionEvent.AiFunctionCall ->
        aggregatedMessages += AiChatFunctionCallMessage(event.function.name, event.args.toString())

      is AiStreamEvent.AiFunctionEvent.AiFunctionResponse,
      is AiStreamEvent.AiTaskCall,
      -> {
        // Only function responses and task calls set the flag and raise the count; plain function
        // calls are just recorded.
        nextIsFunctionOrTaskCall.element = true
        countFunctionOrTaskCalls.element += 1
        aggregatedMessages += when (event) {
          is AiStreamEvent.AiFunctionEvent.AiFunctionResponse -> AiChatFunctionResponseMessage(event.function.name, event.resultOrError)
          is AiStreamEvent.AiTaskCall -> AiChatTaskMessage(event.id, event.parameters)
          else -> error("Unexpected event: $event")
        }
      }

      else -> Unit
    }
    flow.emit(event)
  }
}
