/*
 * Lets the chat model ask the user a question with answer choices and then wait for the answer.
 * create turns the model's arguments into a Question chunk shown in the chat, and doEvalSafe calls
 * questionUserImpl, which finds the target message and its last Question chunk. It may install a
 * custom send action so that typed input becomes the answer, polls until an answer appears or the
 * wait runs out, then clears the send action. usagePrompt adds rules and examples telling the
 * model when and how to call the tool.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.kernel.plugins.PluginScope
import fleet.util.UID
import kotlinx.serialization.json.JsonObject
import com.jetbrains.rhizomedb.entity
import fleet.ai.frontend.api.internal.AiChatSendAction
import fleet.ai.frontend.api.internal.ChatChunkedEntity
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.messages
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.withEntities

/**
 * messageUid selects the chat message that holds the question, and invokeCases are appended to the
 * cases of the ALWAYS-invoke rule in the usage prompt.
 */
class QuestionUserTool(
  private val pluginScope: PluginScope,
  private val chatEntity: AiAssistantTabEntity,
  private val messageUid: UID?,
  private val invokeCases: List<String> = emptyList()
) : AiFunctionTool(), AiToolChunkProducer, AiToolWithUsagePrompt {

  override val name: String = "question-user"
  override val description: String = "Gets answer from user from a question with multiple answer variants."

  override fun schema(): JsonObject {
    return schema(QuestionArg, AnswersArg, ConfirmationQuestionArg)
  }

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    return FunctionResponse(this, questionUserImpl(pluginScope, chatEntity, messageUid))
  }

  override fun create(values: JsonObject): ChatMessageChunk? {
    // Each `return null` exits create itself, so no chunk is built unless all three arguments are
    // present; answers are split on "|", so "Yes|No" gives ["Yes", "No"].
    return ChatMessageChunk.Function.Question(
      question = QuestionArg.optional(values) ?: return null,
      answers = AnswersArg.optional(values)?.split("|") ?: return null,
      confirmationQuestion = ConfirmationQuestionArg.optional(values) ?: return null,
    )
  }

  override fun usagePrompt(builder: PromptContextBuilder): PromptContextBuilder {
    return builder.also {
      // The fixed cases and invokeCases are spread into one vararg list, so extra cases appear
      // after the three built-in ones.
      it.rule("ALWAYS invoke '$name' tool in next cases:", *arrayOf(
        "action to perform is potentially dangerous or irreversible. Ask explicit confirmation.",
        "there are several listed actions/variants/options for user to choose with listed choices.",
        "yes or no question.",
        *invokeCases.toTypedArray()
      ))
      it.rule("Set the ${ConfirmationQuestionArg.name} field to `true` if the implied answer is BINARY, " +
              "e.g. Yes/No questions, otherwise set it to `false`.",
        "NEVER provide 'Other' (or similar) as an option. " +
        "When the question is open-ended, set ${ConfirmationQuestionArg.name} to `false`. " +
        "In this case, the user will be able to enter their custom answer.")
      // The args text is the Map's toString, so the model sees a form like {question=...,
      // answers=Yes|No, confirmationQuestion=true}.
      it.example("Yes or no question", """
        |User: remove 10 commits
        |Assistant: invokes tool $name, args=${
          mapOf("question" to "This command is irreversible\nDo you want to remove 10 commits?",
                "answers" to "Yes|No",
                "confirmationQuestion" to "true")
        }
      """.trimMargin())
      it.example("Selection from multiple options", """
        |User: I want to know about build systems for java project.
        |Assistant: invokes tool $name, args=${
          mapOf("question" to "What system do you interested at most?",
                "answers" to "All|Gradle|Maven|Ant|Buildr",
                "confirmationQuestion" to "false")
        }  
      """.trimMargin())
      it.example("Confirmation question", """
        |User: save my work 
        |Assistant: I am going to stage all files with a commit message: '[commit message]'. And push to the branch.
        |invokes tool $name, args=${
          mapOf("question" to "Should I continue?",
                "answers" to "Yes|No",
                "confirmationQuestion" to "true")
        }
      """.trimMargin())
    }
  }
  companion object {
    private val QuestionArg = LLMToolArgument.string(name = "question", description = "")
    private val AnswersArg = LLMToolArgument.string(name = "answers", description = "Short description, max 5 variants, separated by '|' sign")
    private val ConfirmationQuestionArg = LLMToolArgument.boolean("confirmationQuestion", description = "Shows whether the question is of a confirmation type, i.e. requires Yes/No answer")
  }
}

/**
 * Holds the same string as the tool's name property.
 */
const val QuestionUserToolName = "question-user"

/**
 * Wait limit passed to waitForNotNullWithTimeoutOrNull while polling for an answer.
 */
private const val TIMEOUT = 30_000L

private fun AiAssistantTabEntity.lastChatMessage(messageUid: UID?): ChatMessageEntity? {
  if (messageUid != null) {
    // Looks the message up by its unique MessageUIDAttr value and returns null when no message has
    // that uid.
    val entity = entity(ChatMessageEntity.MessageUIDAttr, messageUid)
    if (entity != null) {
      return entity
    }
  }
  // Falls back to the latest message when there is no uid or it is not found
  return chat.messages().filterIsInstance<ChatMessageEntity>().lastOrNull()
}

/**
 * Returns null when the message has no chunked content or none of its chunks is a Question.
 */
private fun ChatMessageEntity.lastQuestion(): ChatMessageChunk.Function.Question? =
  chunkedContent
    ?.filterIsInstance<ChatMessageChunk.Function.Question>()
    ?.lastOrNull()

/**
 * Always ends with a string for the model: the answer, "Question not found", or the abort text
 * after the wait runs out.
 */
internal suspend fun questionUserImpl(pluginScope: PluginScope, chatEntity: AiAssistantTabEntity, messageUid: UID?): String {
  return withEntities(chatEntity) {
    val msg: ChatMessageEntity = chatEntity.lastChatMessage(messageUid)
                                 ?: return@withEntities "Question not found"
    val question: ChatMessageChunk.Function.Question = msg.lastQuestion()
                                                       ?: return@withEntities "Question not found"

    // A question counts as resolved when its message is finished or an answer is already set.
    val questionResolved = msg.finished == true || question.answer != null
    // An unknown kind is treated like a confirmation question
    val isConfirmationQuestion = question.confirmationQuestion != false

    // The send action is installed only for unresolved questions whose confirmationQuestion is
    // exactly false, so free typed input is accepted only for open-ended questions.
    val needSetAnswerAction = questionResolved.not() && isConfirmationQuestion.not()

    if (needSetAnswerAction) {
      change {
        shared {
          chatEntity.customSend = object : AiChatSendAction {
            override val inputHint: String = "Select an option from the list or type yours"

            override suspend fun onSend(textFromInput: String) {
              // Writes the typed text into the question captured when the action was installed.
              setAnswerIntoQuestionChunk(msg, question, textFromInput)
            }
          }
        }
      }
    }

    // Each poll looks the message and its question up again, because an answer is stored by
    // replacing the chunk, which leaves the captured msg and question without it.
    val answer: String = waitForNotNullWithTimeoutOrNull(TIMEOUT) {
      val currentMsg = chatEntity.lastChatMessage(messageUid) ?: return@waitForNotNullWithTimeoutOrNull null

      currentMsg.lastQuestion()?.answer
    } ?: "User didn't answer the question. Abort"

    // Cleared even when no action was installed, so the chat input goes back to its default send
    // after every call, including a timeout.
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
      // The chunk is replaced by a copy carrying the answer, and that copy is what the polling
      // loop in questionUserImpl reads.
      message.replaceLastChunk(question, question.copy(answer = answer))
    }
  }
}
