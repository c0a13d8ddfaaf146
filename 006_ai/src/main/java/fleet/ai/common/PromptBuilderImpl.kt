package fleet.ai.common

import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.model.nlp.encoder.TokenCounter
import fleet.ai.frontend.api.internal.AiChatRole

/**
 * Messages keep the order in which the message calls are made.
 */
private class PromptBuilderImpl(val messages: MutableList<PromptMessage> = mutableListOf(), val functions: List<LLMFunctionTool> = listOf()) : PromptBuilder {
  override fun message(role: AiChatRole, content: String) {
    messages.add(PromptMessage.Fixed(role, content))
  }

  override fun message(
    role: AiChatRole,
    content: String,
    trim: TrimStrategy<String>
  ) {
    // Trimming is deferred: the content is captured now and trimmed only when the lambda receives
    // the counter and the remaining budget.
    messages.add(PromptMessage.Variable(role) { tc, remaining -> trim.trim(tc, remaining, content) })
  }

  override fun message(role: AiChatRole, content: suspend (TokenCounter, Int) -> TrimStrategy.TrimResult) {
    messages.add(PromptMessage.Variable(role, content))
  }

  override fun <T> message(
    role: AiChatRole,
    content: List<T>,
    mapper: suspend (T) -> String,
    trim: TrimStrategy<List<T>>
  ) {
    messages.add(PromptMessage.Variable(role) { tc, remaining -> trim.trim(tc, remaining, content) })
  }

}
