/*
 * Starts an agent request for the chat behind the given tab, sending the chat's history and
 * handing streamed chunks to a callback built for the given message.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.api.agent.project.AiProjectGeneration
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestAgentForMessage(
  chatTabEntity: AiAssistantTabEntity,
  message: ChatMessageEntity,
) {
  AiProjectGeneration.requestAgent(
    chatInstanceId = chatTabEntity.chat.uid,
    reporter = AiReports.Project,
    history = chatTabEntity.chat.history(),
    onChunk = createAgentCallback(message, chatTabEntity)
  )
}
