package fleet.ai.frontend.functions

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
  val terminal = checkNotNull(view?.userEntity as? TerminalTabEntity)

  val attachApi = AttachApi.all().single().api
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

internal fun String.buildTerminalCommand(): String {
  val lines = lines()
    .filterNot {
      it.startsWith("#") || it.isBlank()
    }

  val base = if (lines.size > 1) lines.joinToString("\n", prefix = "{ ", postfix = "\n}") else lines.joinToString(";")
  return base + "\n"
}

private suspend fun navigateToTerminal(): ViewEntity<TerminalLocation>? {
  val project = SharedProjectRootEntity.all().firstOrNull() ?: return null
  val location = TerminalLocation.New(project.fileAddress)
  val options = ShowOpts(false, targetWindow = lastFocusedWindow())
  return navigate(terminalViewTypeId, location, options)
}
