package fleet.ai.frontend.functions

import com.jetbrains.rhizomedb.entity
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.AiChatSendAction
import fleet.ai.frontend.api.internal.ChatChunkedEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.messages
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.withEntities
import fleet.util.UID

const val QuestionUserToolName = "question-user"

private const val TIMEOUT = 30_000L

private fun AiAssistantTabEntity.lastChatMessage(messageUid: UID?): ChatMessageEntity? {
  if (messageUid != null) {
    val entity = entity(ChatMessageEntity.messageUIDAttr, messageUid)
    if (entity != null) {
      return entity
    }
  }
  // Falls back to the latest message when there is no uid or it is not found
  return chat.messages().filterIsInstance<ChatMessageEntity>().lastOrNull()
}

private fun ChatMessageEntity.lastQuestion(): ChatMessageChunk.Function.Question? =
  chunkedContent
    ?.filterIsInstance<ChatMessageChunk.Function.Question>()
    ?.lastOrNull()

/**
 * Reports a missing message or question as a returned text rather than an exception.
 */
private suspend fun questionUserImpl(pluginScope: PluginScope, chatEntity: AiAssistantTabEntity, messageUid: UID?): String {
  return withEntities(chatEntity) {
    val msg: ChatMessageEntity = chatEntity.lastChatMessage(messageUid)
                                 ?: return@withEntities "Question not found"
    val question: ChatMessageChunk.Function.Question = msg.lastQuestion()
                                                       ?: return@withEntities "Question not found"

    val questionResolved = msg.finished == true || question.answer != null
    // An unknown kind is treated like a confirmation question
    val isConfirmationQuestion = question.confirmationQuestion != false

    // Finished, already answered and confirmation questions install no send action, but all of
    // them still go through the wait below.
    val needSetAnswerAction = questionResolved.not() && isConfirmationQuestion.not()

    if (needSetAnswerAction) {
      change {
        shared {
          chatEntity.customSend = object : AiChatSendAction {
            override val inputHint: String = "Select an option from the list or type yours"

            override suspend fun onSend(textFromInput: String) {
              setAnswerIntoQuestionChunk(msg, question, textFromInput)
            }
          }
        }
      }
    }

    // Re-resolves the message on every check, so an answer stored on a newer copy of the message
    // is still seen; after the timeout an abort text is returned instead of throwing.
    val answer: String = waitForNotNullWithTimeoutOrNull(TIMEOUT) {
      val currentMsg = chatEntity.lastChatMessage(messageUid) ?: return@waitForNotNullWithTimeoutOrNull null

      currentMsg.lastQuestion()?.answer
    } ?: "User didn't answer the question. Abort"

    // Cleared after both an answer and a timeout, even when this call did not set it.
    change {
      shared {
        chatEntity.customSend = null
      }
    }
    answer
  }
}

suspend fun setAnswerIntoQuestionChunk(message: ChatChunkedEntity, question: ChatMessageChunk.Function.Question, answer: String) {
  change {
    shared {
      // The answered copy is what lastQuestion() returns to the wait loop in questionUserImpl.
      message.replaceLastChunk(question, question.copy(answer = answer))
    }
  }
}
