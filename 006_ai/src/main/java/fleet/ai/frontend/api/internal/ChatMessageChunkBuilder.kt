package fleet.ai.frontend.api.internal

import ai.grazie.code.agents.AiAgentState

import fleet.ai.common.ChatMessageMeta
import fleet.common.ai.AiProject

/**
 * Both arguments are ignored. The progress title and message are joined by a newline and trimmed,
 * so an empty title leaves only the message. The Completed state yields no meta.
 */
internal typealias ChatMessageChunkBuilder = suspend (String, ChatMessageEntity) -> Pair<ChatMessageMeta?, List<ChatMessageChunk>>

// Maps the agent state to message meta and a single project template chunk.
internal fun chatMessageChunkBuilder(
  state: AiAgentState<AiProject>,
  project: AiProject,
  chatTabEntity: AiAssistantTabEntity,
): ChatMessageChunkBuilder = { _, _ ->
  val meta: ChatMessageMeta? = when (state) {
    is AiAgentState.InProgress -> ChatMessageMeta.InProgress((state.progressTitle + "\n" + state.progressMessage).trim(), true)
    is AiAgentState.Error -> ChatMessageMeta.Error(state.type, state.message, state.debugInfo)
    is AiAgentState.Completed -> null
  }
  meta to listOf(ChatMessageChunk.ProjectTemplateChunk(project, createOptions(state, chatTabEntity::waitingForResponse)))
}
