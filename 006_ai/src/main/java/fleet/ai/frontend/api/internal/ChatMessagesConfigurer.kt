/*
 * Adds the prompt or task's messages to an LLM chat builder in their original order, skipping any
 * message whose conversion yields null.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.model.llm.chat.v5.LLMChat
import fleet.ai.common.Prompt

internal class ChatMessagesConfigurer(
  private val promptOrTask: Either<Prompt, AiTask>,
) : (LLMChat.Builder) -> Unit {
  override fun invoke(builder: LLMChat.Builder) {
    promptOrTask.messages.mapNotNull { it.toLLMChatMessage() }.forEach(builder::message)
  }
}
