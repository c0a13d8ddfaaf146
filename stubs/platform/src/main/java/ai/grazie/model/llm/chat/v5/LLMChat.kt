// Stand-in for the LLM library's chat messages.
package ai.grazie.model.llm.chat.v5

import ai.grazie.model.llm.chat.LLMChatRole

sealed class LLMChatMessage(val role: LLMChatRole) {
  abstract val content: String
}

data class LLMChatSystemMessage(override val content: String) : LLMChatMessage(LLMChatRole.System)
data class LLMChatUserMessage(override val content: String) : LLMChatMessage(LLMChatRole.User)
data class LLMChatAssistantMessage(override val content: String, val functionCall: FunctionCall? = null) : LLMChatMessage(LLMChatRole.Assistant) {
  data class FunctionCall(val functionName: String, val content: String)
}
data class LLMChatFunctionMessage(val functionName: String, override val content: String) : LLMChatMessage(LLMChatRole.Function)

class LLMChat(vararg messages: LLMChatMessage) {
  val messages: List<LLMChatMessage> = messages.toList()

  class Builder {
    internal val messages = mutableListOf<LLMChatMessage>()

    fun message(message: LLMChatMessage) {
      messages += message
    }

    fun build(): LLMChat = LLMChat(*messages.toTypedArray())
  }
}
