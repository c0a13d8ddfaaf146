// Stand-in for the host's terminal: one real bash process per terminal tab. Typed text goes to the
// input line; input ended by a newline runs in bash, and its output is captured as one execution unit. Its view shows
// the text with the overlays that plug-ins put on it.
package fleet.frontend.run.impl.terminal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import elnovia.ElnoviaContext
import elnovia.ui.components.editor.EditorData
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.run.impl.terminal.view.TerminalTextOverlayEntity
import fleet.util.openmap.BoundedOpenMap
import androidx.compose.runtime.collectAsState
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.api.localPath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.settings.SettingsKey
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.newViewEntity
import fleet.frontend.run.impl.terminal.model.CapturedExecutionUnit
import fleet.frontend.run.impl.terminal.model.ExecutionUnitState
import fleet.frontend.user.currentUser
import fleet.kernel.change
import fleet.kernel.changeBlocking
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.terminalViewTypeId
import fleet.protocol.run.RunTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

val SHELLS_WITH_AVAILABLE_INTEGRATION: Set<String> = setOf("bash", "zsh", "fish", "pwsh", "powershell")

val terminalShellIntegration = SettingsKey("terminal.shellIntegration", true, Boolean.serializer())

data class TerminalTabEntity(override val eid: EID) : Entity {
  companion object : EntityType<TerminalTabEntity>(TerminalTabEntity::class, ::TerminalTabEntity) {
    val runTaskRequestEntityAttr = requiredRef<RunTaskRequestEntity>("runTaskRequest", RefFlags.CASCADE_DELETE)
  }

  val runTaskRequestEntity: RunTaskRequestEntity by runTaskRequestEntityAttr
}

/** A terminal's bash process, the line being typed and the commands run so far. */
class TerminalContext internal constructor(val runNodeEntity: RunNodeEntity, workingDir: FileAddress?) {
  private class Execution(val command: String, val commandOffset: Int) {
    val output = StringBuilder()
    var state: ExecutionUnitState = ExecutionUnitState.ExecutionInProgress
  }

  val shellName: String = "bash"
  var isImmutable: Boolean? = false
    private set
  private val process = ProcessBuilder("bash", "--norc", "--noprofile")
    .directory(workingDir?.localPath()?.toFile()).redirectErrorStream(true).start()
  private val units = mutableListOf<Execution>()
  private val input = StringBuilder()
  private var exited = false

  /** The terminal's text and output lines, and whether bash has ended, after each change. */
  val screen = MutableStateFlow(Triple(PROMPT, emptyList<String>(), false))

  init {
    thread(isDaemon = true, name = "terminal ${runNodeEntity.eid}") {
      process.inputStream.bufferedReader().lineSequence().forEach { line ->
        val marker = line.indexOf(UNIT_END)
        if (marker < 0) output(line + "\n") else finish(line.substring(0, marker), line.substring(marker + UNIT_END.length).trim().toIntOrNull() ?: -1)
      }
      finish("", process.waitFor(), exit = true)
    }
  }

  fun setImmutable(value: Boolean) {
    isImmutable = value
    changed()
  }

  /** Types [text] into the input line, on a new line of it when [insertBlankLine]; text ending with a newline runs the input. */
  fun sendInput(text: String, insertBlankLine: Boolean = false) {
    synchronized(this) {
      if (insertBlankLine) input.append('\n')
      input.append(text)
      if (text.endsWith("\n")) {
        val command = input.toString().removeSuffix("\n")
        input.clear()
        units += Execution(command, historyLength() + PROMPT.length)
        if (!exited) {
          process.outputStream.write("$command\nprintf '\\n$UNIT_END%d\\n' \$?\n".toByteArray())
          process.outputStream.flush()
        }
      }
    }
    changed()
  }

  /** The units, newest first: the input line when nothing runs, then the commands run. */
  fun captureExecutionUnits(): List<CapturedExecutionUnit> = synchronized(this) {
    val run = units.asReversed().map { CapturedExecutionUnit(it.command, it.commandOffset, it.output.toString(), it.state) }
    if (exited || units.any { it.state == ExecutionUnitState.ExecutionInProgress }) run
    else listOf(CapturedExecutionUnit(input.toString(), historyLength() + PROMPT.length, "", ExecutionUnitState.ShellInput)) + run
  }

  private fun historyLength(): Int = units.sumOf { PROMPT.length + it.command.length + 1 + it.output.length }

  private fun text(): String = buildString {
    units.forEach { append(PROMPT).append(it.command).append('\n').append(it.output) }
    if (!exited) append(PROMPT).append(input)
  }

  private fun output(text: String) {
    synchronized(this) { (units.firstOrNull { it.state == ExecutionUnitState.ExecutionInProgress })?.output?.append(text) }
    changed(text.removeSuffix("\n"))
  }

  private fun finish(rest: String, exitCode: Int, exit: Boolean = false) {
    synchronized(this) {
      val unit = units.firstOrNull { it.state == ExecutionUnitState.ExecutionInProgress }
      // The marker follows a newline of its own, which is not part of the output.
      unit?.output?.append(rest)?.let { if (it.endsWith("\n")) it.setLength(it.length - 1) }
      unit?.state = ExecutionUnitState.ExecutionFinished(exitCode)
      if (exit) exited = true
    }
    if (rest.isNotEmpty()) changed(rest) else changed()
    if (exit) changeBlocking {
      if (Db.exists(runNodeEntity.eid)) {
        runNodeEntity[RunNodeEntity.exitCodeAttr] = exitCode
        runNodeEntity[RunNodeEntity.statusAttr] = if (exitCode == 0) RunNodeStatus.FINISHED else RunNodeStatus.FAILED
      }
    }
  }

  private fun changed(line: String? = null) {
    synchronized(this) { screen.value = Triple(text(), screen.value.second + listOfNotNull(line), exited) }
    changeBlocking { }
  }

  companion object {
    const val PROMPT = "$ "
    private const val UNIT_END = "\u001eunit-end "
    internal val all = ConcurrentHashMap<EID, TerminalContext>()
  }
}

/** The terminal of the run node, null when it is no terminal. */
fun RunNodeEntity.terminalContext(): TerminalContext? = TerminalContext.all[eid]

@JvmName("terminalContextOf")
fun terminalContext(runNode: RunNodeEntity): TerminalContext? = runNode.terminalContext()

/** The folders a new terminal may start in: the workspace roots. */
fun terminalWorkingDirCandidates(): List<FileAddress> = SharedWorkspaceRootEntity.all().map { it.dirAddress }

/** Opens a terminal tab on a new bash in the location's folder. */
suspend fun openTerminal(location: TerminalLocation): ViewEntity<TerminalLocation> {
  val workingDir = (location as TerminalLocation.New).workingDir
  val user = currentUser()
  return change {
    val request = new(RunTaskRequestEntity) {
      it[RunTaskRequestEntity.RequestorAttr] = user
      it[RunTaskRequestEntity.RunTaskAttr] = RunTask("terminal", TERMINAL_TASK_TYPE, workingDir, JsonObject(emptyMap()))
      it[RunTaskRequestEntity.IsHiddenAttr] = false
    }
    val node = new(RunNodeEntity) {
      it[RunNodeEntity.titleAttr] = "Terminal"
      it[RunNodeEntity.statusAttr] = RunNodeStatus.RUNNING
      it[RunNodeEntity.requestAttr] = request
    }
    val terminal = TerminalContext(node, workingDir).also { TerminalContext.all[node.eid] = it }
    val tab = new(TerminalTabEntity) { it[TerminalTabEntity.runTaskRequestEntityAttr] = request }
    newViewEntity(terminalViewTypeId, tab, "Terminal") { terminalView(terminal) }
  }
}

/**
 * The terminal's text. Each overlay of the terminal takes the place of the line at its offset: drawn by the renderer
 * registered for its class after the line's text up to the offset, then the rest of the line; one that grabs the focus
 * takes it when it shows.
 */
@Composable
private fun ElnoviaContext.terminalView(terminal: TerminalContext) {
  val text = terminal.screen.collectAsState().value.first
  val overlays = TerminalTextOverlayEntity.all().filter { it.outputHolder == terminal.runNodeEntity }.sortedBy { it.offset ?: text.length.toLong() }
  val editorMetaData = remember { mutableStateOf(BoundedOpenMap<EditorData, Any>()) }
  Column {
    var shown = 0
    for (overlay in overlays) {
      val renderer = TerminalContributions.renderers[overlay::class] ?: continue
      val offset = (overlay.offset ?: text.length.toLong()).toInt().coerceIn(0, text.length)
      val lineStart = text.lastIndexOf('\n', offset - 1) + 1
      if (lineStart > shown) BasicText(text.substring(shown, lineStart - 1), style = TextStyleKeys.code)
      val lineEnd = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
      key(overlay.eid) {
        val focus = remember { FocusRequester() }
        Row(Modifier.focusRequester(focus)) {
          renderer(overlay, editorMetaData, text.substring(lineStart, offset))
          if (lineEnd > offset) BasicText(" " + text.substring(offset, lineEnd), style = TextStyleKeys.code)
        }
        LaunchedEffect(Unit) { if (Db.value(overlay.eid, TerminalTextOverlayEntity.grabFocusAttr) == true) focus.requestFocus() }
      }
      shown = maxOf(shown, minOf(lineEnd + 1, text.length))
    }
    if (shown < text.length) BasicText(text.substring(shown), style = TextStyleKeys.code)
  }
}

/** The run task type of terminals, which the run service leaves to the terminal. */
const val TERMINAL_TASK_TYPE = "terminal"
