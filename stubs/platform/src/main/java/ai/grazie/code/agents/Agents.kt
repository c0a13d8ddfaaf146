// Stand-in for the LLM library's agent API: an agent's state as it works, and the callback that receives it.
package ai.grazie.code.agents

import ai.grazie.model.llm.chat.v5.LLMChatMessage

enum class AgentId { ProjectGeneration, ProjectDeploy }

sealed class AiAgentState<T> {
  abstract val data: T

  /** The same state with other data. */
  fun copy(data: T): AiAgentState<T> = when (this) {
    is InProgress -> copy(data = data, progressTitle = progressTitle)
    is Error -> copy(data = data, type = type)
    is Completed -> copy(data = data, messages = messages)
  }

  data class InProgress<T>(override val data: T, val progressTitle: String, val progressMessage: String = "") : AiAgentState<T>()

  data class Error<T>(val type: String, val message: String, override val data: T, val debugInfo: String = "") : AiAgentState<T>()

  data class Completed<T>(override val data: T, val messages: List<LLMChatMessage> = emptyList()) : AiAgentState<T>()
}

interface AiAgentClient {
  /** Receives each state an agent reaches. */
  fun interface Callback<T> {
    suspend fun onUpdate(state: AiAgentState<T>)
  }
}
