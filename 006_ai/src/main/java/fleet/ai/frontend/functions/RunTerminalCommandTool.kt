package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.frontend.api.internal.ChatMessageChunk
import kotlinx.serialization.json.JsonObject

object RunTerminalCommandTool : AiFunctionTool(), AiToolChunkProducer {

  override val name: String = "run-terminal-command"

  override val description: String = """
    Execute certain command in the local terminal.
    Call this function if you need to run a command.
    You MUST mention the exact command you are running in the response. Wrap it inside the Markdown code fence and set the language to `shell`.
    You MUST mention the exact output of the function call, including the special characters if any, without any modifications in your response in a Markdown code fence. In this case set the code fence language to just `text`.
    In case of the failed execution, report that something is broken in my local environment and show the output as a Markdown code fence with the language set to just `text`.
    """.trimIndent()

  private val MotivationArg =
    LLMToolArgument.string("motivation", "Motivation to run this command")
  private val CommandArg =
    LLMToolArgument.string("command", "Command content")

  override fun schema(): JsonObject = schema(MotivationArg, CommandArg)

  override fun create(values: JsonObject): ChatMessageChunk? {
    val command = CommandArg.optional(values) ?: return null
    val motivation = MotivationArg.optional(values) ?: return null

    val message = "Running `${command}`…\n$motivation"
    return ChatMessageChunk.Function.PersistentProgress(message)
  }

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {
    val command = CommandArg.required(values)

    return FunctionResponse(
      function = this,
      payload = runTerminalCommand(command)
    )
  }
}
