// Stand-in for the LLM library's token counter base: counts text with a tokenizer, chats message by message.
package ai.grazie.model.llm.tokens

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.utils.attributes.Attributes

abstract class LLMTokenCounter(private val counter: TokenCounter, val adjuster: Adjuster) : TokenCounter {
  /** Corrections applied to context and generation counts. */
  class Adjuster(val context: (Int) -> Int, val generation: (Int) -> Int)

  override fun count(text: String): Int = counter.count(text)

  abstract suspend fun count(message: LLMChatMessage): Int

  suspend fun count(chat: LLMChat): Int = adjuster.context(chat.messages.sumOf { count(it) })

  abstract suspend fun countContextTokens(chat: LLMChat, parameters: Attributes): Int

  abstract suspend fun countGenerationTokens(data: LLMStreamData): Int

  abstract suspend fun countCompletionContextTokens(prefix: String, suffix: String, parameters: Attributes?): Int
}
