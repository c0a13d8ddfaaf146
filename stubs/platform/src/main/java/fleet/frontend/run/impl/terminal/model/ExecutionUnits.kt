// Stand-in for the host's terminal model: a terminal's history as execution units, one per command.
package fleet.frontend.run.impl.terminal.model

sealed interface ExecutionUnitState {
  /** The prompt, waiting for the command being typed. */
  data object ShellInput : ExecutionUnitState
  data object ExecutionInProgress : ExecutionUnitState
  data class ExecutionFinished(val exitCode: Int) : ExecutionUnitState
}

/** A command, where it starts in the terminal's text, and its output so far. */
data class CapturedExecutionUnit(val command: String, val commandOffset: Int?, val text: String, val state: ExecutionUnitState)
