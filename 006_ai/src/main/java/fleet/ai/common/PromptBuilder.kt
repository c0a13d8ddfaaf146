/*
 * Declares the ways to add prompt text by role: fixed text, text or a list cut by a trim strategy,
 * or a callback that receives a token counter and the remaining token budget and returns its own
 * trim result.
 */
package fleet.ai.common

import ai.grazie.model.nlp.encoder.TokenCounter
import fleet.ai.frontend.api.internal.AiChatRole
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

interface PromptBuilder {
  fun message(role: AiChatRole, content: String)
  fun message(role: AiChatRole, content: String, trim: TrimStrategy<String> = TrimStrategy.Default)
  fun message(
    role: AiChatRole,
    content: suspend (TokenCounter, Int) -> TrimStrategy.TrimResult
  )
  fun <T> message(
    role: AiChatRole,
    content: List<T>,
    mapper: suspend (T) -> String,
    trim: TrimStrategy<List<T>> = TrimStrategy.DefaultList(mapper)
  )

  companion object {
    val logger: KLogger = KLoggers.logger(PromptBuilder::class)
  }
}
