package fleet.ai.common

import ai.grazie.model.nlp.encoder.TokenCounter
import fleet.ai.frontend.api.internal.AiChatRole

/**
 * A prompt message before the prompt is built: fixed text, or text trimmed to the tokens left for it.
 */
sealed class PromptMessage(val role: AiChatRole) {
  class Fixed(role: AiChatRole, val content: String) : PromptMessage(role)

  class Variable(role: AiChatRole, val content: suspend (TokenCounter, Int) -> TrimStrategy.TrimResult) : PromptMessage(role)
}

/** How much of a message's text was kept. */
data class PromptTrimInfo(val originalTokens: Int, val keptTokens: Int) {
  val trimmed: Boolean get() = keptTokens < originalTokens
}

/**
 * Cuts content to the tokens given. [Default] keeps the start of a text; [DefaultList] keeps the first items that fit,
 * one a line.
 */
fun interface TrimStrategy<T> {
  suspend fun trim(tokenCounter: TokenCounter, remainingTokens: Int, content: T): TrimResult

  data class TrimResult(val content: String, val info: PromptTrimInfo)

  object Default : TrimStrategy<String> {
    override suspend fun trim(tokenCounter: TokenCounter, remainingTokens: Int, content: String): TrimResult {
      val kept = takeTokens(tokenCounter, content, remainingTokens)
      return TrimResult(kept, PromptTrimInfo(tokenCounter.count(content), tokenCounter.count(kept)))
    }
  }

  class DefaultList<T>(private val mapper: suspend (T) -> String) : TrimStrategy<List<T>> {
    override suspend fun trim(tokenCounter: TokenCounter, remainingTokens: Int, content: List<T>): TrimResult {
      val lines = content.map { mapper(it) }
      var used = 0
      val kept = lines.takeWhile { line -> (tokenCounter.count(line + "\n") + used <= remainingTokens).also { if (it) used += tokenCounter.count(line + "\n") } }
      return TrimResult(kept.joinToString("\n"), PromptTrimInfo(tokenCounter.count(lines.joinToString("\n")), tokenCounter.count(kept.joinToString("\n"))))
    }
  }
}

fun PromptBuilder.system(content: String) = message(AiChatRole.System, content)

fun PromptBuilder.user(content: String) = message(AiChatRole.User, content)

/** The items as one user message, a line each, trimmed to the tokens left. */
fun PromptBuilder.user(content: List<String>) = message(AiChatRole.User, content, { it })

/** `+text` inside a prompt block adds an instruction for the model. */
context(builder: PromptBuilder)
operator fun String.unaryPlus() = builder.system(this)
