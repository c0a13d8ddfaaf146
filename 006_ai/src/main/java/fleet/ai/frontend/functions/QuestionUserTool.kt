package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.kernel.plugins.PluginScope
import fleet.util.UID

import kotlinx.serialization.json.JsonObject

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

  /**
   * values is ignored here; the answer comes from questionUserImpl, using the plugin scope, the
   * chat tab and the possibly null message UID.
   */
  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    return FunctionResponse(this, questionUserImpl(pluginScope, chatEntity, messageUid))
  }

  /**
   * Returns null unless question, answers and confirmationQuestion are all present. Answers are
   * split on '|', so "Yes|No" becomes ["Yes", "No"].
   */
  override fun create(values: JsonObject): ChatMessageChunk? {
    return ChatMessageChunk.Function.Question(
      question = QuestionArg.optional(values) ?: return null,
      answers = AnswersArg.optional(values)?.split("|") ?: return null,
      confirmationQuestion = ConfirmationQuestionArg.optional(values) ?: return null,
    )
  }

  override fun usagePrompt(builder: PromptContextBuilder): PromptContextBuilder {
    return builder.also {
      // Caller-supplied invokeCases are appended after the three built-in cases; an empty list
      // adds none.
      it.rule("ALWAYS invoke '$name' tool in next cases:", *arrayOf(
        "action to perform is potentially dangerous or irreversible. Ask explicit confirmation.",
        "there are several listed actions/variants/options for user to choose with listed choices.",
        "yes or no question.",
        *invokeCases.toTypedArray()
      ))
      // The prompt tells the model to send false for open-ended questions so the user can type a
      // custom answer, never an "Other" option.
      it.rule("Set the ${ConfirmationQuestionArg.name} field to `true` if the implied answer is BINARY, " +
              "e.g. Yes/No questions, otherwise set it to `false`.",
        "NEVER provide 'Other' (or similar) as an option. " +
        "When the question is open-ended, set ${ConfirmationQuestionArg.name} to `false`. " +
        "In this case, the user will be able to enter their custom answer.")
      // These examples hardcode the argument names and the '|' answer format that schema and
      // create rely on; renaming an argument means updating them too.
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
    /**
     * The limit of 5 variants is stated only in this description; create splits whatever count
     * arrives.
     */
    private val AnswersArg = LLMToolArgument.string(name = "answers", description = "Short description, max 5 variants, separated by '|' sign")
    private val ConfirmationQuestionArg = LLMToolArgument.boolean("confirmationQuestion", description = "Shows whether the question is of a confirmation type, i.e. requires Yes/No answer")
  }
}
