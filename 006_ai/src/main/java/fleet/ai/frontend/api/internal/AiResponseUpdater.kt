package fleet.ai.frontend.api.internal

import ai.grazie.code.agents.AiAgentState

import fleet.common.ai.AiProject

/**
 * While the agent is in progress or has failed, an empty response text is passed, but the chunks
 * still reflect the current state.
 */
internal typealias AiResponseUpdater = suspend (AiAgentState<AiProject>) -> Unit

// The full response text is only taken once the agent has completed.
internal fun aiResponseUpdater(message: ChatMessageEntity, chatTabEntity: AiAssistantTabEntity): AiResponseUpdater = { state ->
  val project = state.data
  val fullResponse = if (state is AiAgentState.Completed) project.fullResponse else ""
  updateMessageWithNewChunk(fullResponse, message, chatMessageChunkBuilder(state, project, chatTabEntity))
}
