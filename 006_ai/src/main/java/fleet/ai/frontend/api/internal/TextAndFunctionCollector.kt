/*
 * Emits streamed text at once as AiMessage events, and buffers function-call chunks into
 * caller-owned name and content holders without emitting them.
 */
package fleet.ai.frontend.api.internal

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class TextAndFunctionCollector(
  private val flow: FlowCollector<AiStreamEvent>,
  private val functionName: Ref.ObjectRef<String?>,
  private val functionContent: StringBuilder,
) : FlowCollector<AiStreamData> {
  override suspend fun emit(event: AiStreamData) {
    when (event) {
      is AiStreamText -> {
        flow.emit(AiStreamEvent.AiMessage(event.content))
      }

      is AiStreamFunctionCall -> {
        // A named chunk starts a new call; unnamed chunks append, so (f,"{a") then (null,"}")
        // leaves name f with content {a}.
        event.name?.let { name ->
          functionName.element = name
          functionContent.clear()
        }
        functionContent.append(event.content)
      }

      else -> Unit
    }
  }
}
