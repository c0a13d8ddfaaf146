/*
 * Lets the model run a shell command in a newly opened terminal tab and read back what the
 * terminal printed. The tool first opens a terminal for the first project root and waits for its
 * run node. It then attaches a stdin flow holding the command followed by "exit", so the output
 * flow ends. Lines from each AppendHistory update are collected along the way.
 * buildTerminalCommand normalises both inputs before sending. runTerminalCommand wraps the joined
 * lines in a text code fence, or returns a failure message when nothing came back.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.frontend.api.internal.ChatMessageChunk
import kotlinx.serialization.json.JsonObject
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.AttachApi
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.topology.all
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.run.impl.terminal.TerminalTabEntity
import fleet.kernel.deprecatedUid
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.terminalViewTypeId
import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.flowOf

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

    // Unlike the git tool, the command is shown verbatim without any prefix handling.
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

/**
 * A null result, from any failure while attaching or collecting, becomes a plain failure sentence
 * rather than an exception.
 */
internal suspend fun runTerminalCommand(command: String): String {
  val output = executeCommandInTerminal(command) ?: run {
    return "Failed to execute the provided command. The output was `null`."
  }

  return """
    |The result of execution is:
    |```text
    |$output
    |```
  """.trimMargin()
}

private suspend fun executeCommandInTerminal(command: String): String? {
  val lines = mutableListOf<String>()
  val view = navigateToTerminal()
  // If no project root exists, navigateToTerminal returns null and this check throws. It sits
  // outside runCatching, so that case does not become a null result.
  val terminal = checkNotNull(view?.userEntity as? TerminalTabEntity)

  // single() throws unless exactly one AttachApi is registered.
  val attachApi = AttachApi.all().single().api
  // Suspends until the new tab's run task has a run node to attach to.
  val output = waitForNotNull { terminal.runTaskRequestEntity.runNodeEntity }

  runCatching {
    withEntities(output) {
      // send the command followed by an exit so the output flow completes
      val stdin = flowOf(
        StdinCommand(Blob(command.buildTerminalCommand().toByteArray())),
        StdinCommand(Blob("exit\n".buildTerminalCommand().toByteArray())),
      )

      attachApi
        .attach(output.deprecatedUid(), stdin, 0L)
        .collect { commands ->
          commands
            .filterIsInstance<TerminalCommand.AppendHistory>()
            .forEach { command ->
              lines.addAll(command.line.text().lines())
            }
        }
    }
  }.onFailure { return null }

  return lines.joinToString("\n")
}

/**
 * Drops comment lines and blank lines. Several remaining lines are grouped in shell braces, while
 * a single line is sent as is, and a newline is always appended. For example, "# build\nmake\nmake
 * test" becomes "{ make\nmake test\n}\n" and "ls" becomes "ls\n". Input that is all blanks or
 * comments becomes just "\n".
 */
internal fun String.buildTerminalCommand(): String {
  val lines = lines()
    .filterNot {
      it.startsWith("#") || it.isBlank()
    }

  val base = if (lines.size > 1) lines.joinToString("\n", prefix = "{ ", postfix = "\n}") else lines.joinToString(";")
  return base + "\n"
}

private suspend fun navigateToTerminal(): ViewEntity<TerminalLocation>? {
  // With no shared project root there is nowhere to open the terminal, so null is returned.
  val project = SharedProjectRootEntity.all().firstOrNull() ?: return null
  val location = TerminalLocation.New(project.fileAddress)
  // The new terminal opens in the last focused window.
  val options = ShowOpts(false, targetWindow = lastFocusedWindow())
  return navigate(terminalViewTypeId, location, options)
}
