/*
 * Builds a Prompt in two passes. First the builder block records messages, fixed ones as text and
 * variable ones as deferred trim calls. Then prompt() subtracts the tokens of the initial and
 * fixed messages from the model's context size and runs each variable message in order against the
 * budget that is left, keeping its trim info.
 */
package fleet.ai.common

import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.profile.LLMProfileID
import fleet.ai.frontend.api.internal.AiChatAssistantMessage
import fleet.ai.frontend.api.internal.AiChatMessage
import fleet.ai.frontend.api.internal.AiChatRole
import fleet.ai.frontend.api.internal.AiChatSystemMessage
import fleet.ai.frontend.api.internal.AiChatUserMessage
import fleet.ai.frontend.api.internal.content
import fleet.ai.frontend.api.internal.toAiChatMessage

/**
 * Messages are collected in call order, and that order later decides which variable message gets
 * budget first.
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
    // The trim is deferred because the budget is only known after every fixed message has been
    // counted.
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
    // The mapper reaches the text only through the trim strategy, as with the default
    // DefaultList(mapper).
    messages.add(PromptMessage.Variable(role) { tc, remaining -> trim.trim(tc, remaining, content) })
  }

}

/**
 * Builds a prompt for [modelId]: the given [messages] first, then those of [block]. Variable messages are trimmed, in
 * order, to the tokens that the fixed ones leave of the model's context.
 */
suspend fun prompt(
  modelId: LLMProfileID,
  purpose: String,
  messages: List<LLMChatMessage> = emptyList(),
  functions: List<LLMFunctionTool> = emptyList(),
  temperature: Double? = null,
  maxFunctionCalls: Int = Prompt.DEFAULT_MAX_FUNCTION_CALLS,
  block: suspend PromptBuilder.() -> Unit,
): Prompt {
  val initial = messages.map { it.toAiChatMessage() }
  val builder = PromptBuilderImpl(functions = functions)
  builder.block()
  val tokenCounter = obtainBaseTokenCounter()
  // For example, a context of 4000 tokens, 500 tokens of initial messages and 300 of fixed ones
  // leave 3200. The result goes negative when the fixed text alone exceeds the context.
  var remaining = getContextSize(modelId) - initial.sumOf { tokenCounter.count(it.content) } -
                  builder.messages.filterIsInstance<PromptMessage.Fixed>().sumOf { tokenCounter.count(it.content) }
  val trimInfo = mutableMapOf<AiChatMessage, PromptTrimInfo>()
  val built = initial + builder.messages.map { message ->
    when (message) {
      is PromptMessage.Fixed -> chatMessage(message.role, message.content)
      is PromptMessage.Variable -> {
        // A negative budget is passed as 0, so later variable messages still run but get no room.
        val result = message.content(tokenCounter, maxOf(remaining, 0))
        // Only the kept tokens are subtracted, so each later variable message sees a smaller
        // budget.
        remaining -= result.info.keptTokens
        chatMessage(message.role, result.content).also { trimInfo[it] = result.info }
      }
    }
  }
  return Prompt(modelId, built, purpose, trimInfo, functions, temperature, maxFunctionCalls)
}

/**
 * Any role other than System or User becomes an assistant message.
 */
private fun chatMessage(role: AiChatRole, content: String): AiChatMessage = when (role) {
  AiChatRole.System -> AiChatSystemMessage(content)
  AiChatRole.User -> AiChatUserMessage(content)
  else -> AiChatAssistantMessage(content)
}
