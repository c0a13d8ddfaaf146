// Stand-in for the host's run service: run task requests start local processes; each run has a run node
// whose status and output can be followed; stopping a node ends its process.
package fleet.common.run.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.localPath
import fleet.common.run.api.output.EntityWithOutput
import fleet.common.user.UserEntity
import fleet.kernel.DurableEntityType
import fleet.kernel.changeBlocking
import fleet.kernel.deprecatedUid
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import fleet.frontend.run.impl.terminal.terminalContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

@Serializable
enum class RunNodeStatus(val terminal: Boolean) { NEW(false), RUNNING(false), FINISHED(true), FAILED(true), STOPPED(true) }

data class RunNodeEntity(override val eid: EID) : EntityWithOutput {
  companion object : DurableEntityType<RunNodeEntity>(RunNodeEntity::class, ::RunNodeEntity) {
    val titleAttr = requiredValue("title", String.serializer())
    val statusAttr = requiredValue("status", RunNodeStatus.serializer())
    val requestAttr = optionalRef<RunTaskRequestEntity>("request", RefFlags.CASCADE_DELETE_BY)
    val exitCodeAttr = optionalValue("exitCode", Int.serializer())

    init {
      RunService.watch()
    }
  }

  val title: String by titleAttr
  val status: RunNodeStatus by statusAttr
  val request: RunTaskRequestEntity? by requestAttr
  val exitCode: Int? by exitCodeAttr
  val output: List<String> get() = RunService.output(this)
}

/** A new run node, not started. */
fun ChangeScope.RunNodeEntity(title: String): RunNodeEntity = new(RunNodeEntity) {
  it[RunNodeEntity.titleAttr] = title
  it[RunNodeEntity.statusAttr] = RunNodeStatus.NEW
}

data class RunTaskRequestEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<RunTaskRequestEntity>(RunTaskRequestEntity::class, ::RunTaskRequestEntity) {
    val RequestorAttr = requiredRef<UserEntity>("requestor")
    val RunTaskAttr = requiredValue("runTask", RunTask.serializer())
    val IsHiddenAttr = requiredValue("isHidden", Boolean.serializer())

    init {
      RunService.watch()
    }
  }

  val runTask: RunTask by RunTaskAttr
  val isHidden: Boolean by IsHiddenAttr
  /** The node of the run, once started. */
  val runNodeEntity: RunNodeEntity? get() = Db.find(RunNodeEntity.requestAttr, this).firstOrNull() as RunNodeEntity?
}

/** Input typed into a terminal. */
class StdinCommand(val data: fleet.rpc.core.Blob)

/** A change of a terminal's screen. */
sealed class TerminalCommand {
  class AppendHistory(val line: HistoryLine) : TerminalCommand()

  class HistoryLine(private val text: String) {
    fun text(): String = text
  }
}

sealed class ProcessEvent
class ProcessOutput(val lines: Flow<String>) : ProcessEvent()
class ProcessExit(val exitCode: Int) : ProcessEvent()

/** Follows the output of a run, or types into a terminal and follows its history. */
abstract class AttachApi {
  @JvmName("attachProcess")
  fun attach(runNode: UID, input: Flow<Nothing>, offset: Long): Flow<ProcessEvent> = attachProcess(runNode, offset)

  /** Sends the input to the node's terminal; the history lines from [offset] on, until bash ends. */
  fun attach(runNode: UID, input: Flow<StdinCommand>, offset: Long): Flow<List<TerminalCommand>> = kotlinx.coroutines.flow.channelFlow {
    val terminal = requireNotNull(RunNodeEntity(nodeOf(runNode).eid).terminalContext()) { "run node $runNode is no terminal" }
    launch { input.collect { terminal.sendInput(it.data.bytes.decodeToString()) } }
    var emitted = offset.toInt()
    while (true) {
      val (_, lines, exited) = terminal.screen.first { it.second.size > emitted || it.third }
      if (lines.size > emitted) send(lines.subList(emitted, lines.size).map { TerminalCommand.AppendHistory(TerminalCommand.HistoryLine(it)) })
      emitted = lines.size
      if (exited && terminal.screen.value.second.size == emitted) break
    }
  }

  protected abstract fun attachProcess(runNode: UID, offset: Long): Flow<ProcessEvent>

  companion object {
    fun all() = fleet.common.topology.all(this)
  }
}

/** The processes of run nodes. */
object RunService : AttachApi() {
  private class Run(val process: Process) {
    val state = MutableStateFlow<Pair<List<String>, Int?>>(emptyList<String>() to null)
  }

  private val runs = ConcurrentHashMap<EID, Run>()
  private var watching = false

  /** Starts the process of each new request, and ends the process of each stopped node. */
  @Synchronized
  fun watch() {
    if (watching) return
    watching = true
    Db.addListener {
      for (request in RunTaskRequestEntity.all()) {
        if (request.runTask.type != fleet.frontend.run.impl.terminal.TERMINAL_TASK_TYPE && Db.find(RunNodeEntity.requestAttr, request).isEmpty()) {
          val node = changeBlocking {
            new(RunNodeEntity) {
              it[RunNodeEntity.titleAttr] = request.runTask.id
              it[RunNodeEntity.statusAttr] = RunNodeStatus.NEW
              it[RunNodeEntity.requestAttr] = request
            }
          }
          val task = Json.decodeFromJsonElement(CommandLineTask.serializer(), request.runTask.task)
          start(node, listOf(task.commandLine) + task.arguments, request.runTask.cwd?.localPath()?.toFile(), task.environment)
        }
      }
      for ((eid, run) in runs) {
        if (Db.exists(eid) && RunNodeEntity(eid).status == RunNodeStatus.STOPPED && run.process.isAlive) run.process.destroy()
      }
    }
  }

  /** Runs the command for the node; its lines become the node's output, its exit the node's status. */
  fun start(node: RunNodeEntity, command: List<String>, directory: java.io.File?, environment: Map<String, String> = emptyMap()) {
    val process = ProcessBuilder(command).directory(directory).redirectErrorStream(true).also { it.environment().putAll(environment) }.start()
    val run = Run(process)
    runs[node.eid] = run
    changeBlocking { node[RunNodeEntity.statusAttr] = RunNodeStatus.RUNNING }
    thread(isDaemon = true, name = "run ${node.eid}") {
      process.inputStream.bufferedReader().lineSequence().forEach { line -> run.state.value = (run.state.value.first + line) to null }
      val code = process.waitFor()
      run.state.value = run.state.value.first to code
      changeBlocking {
        if (Db.exists(node.eid)) {
          node[RunNodeEntity.exitCodeAttr] = code
          if (!node.status.terminal) node[RunNodeEntity.statusAttr] = if (code == 0) RunNodeStatus.FINISHED else RunNodeStatus.FAILED
        }
      }
    }
  }

  fun output(node: RunNodeEntity): List<String> = runs[node.eid]?.state?.value?.first ?: emptyList()

  override fun attachProcess(runNode: UID, offset: Long): Flow<ProcessEvent> {
    val node = nodeOf(runNode)
    val run = runs[node.eid] ?: error("run node $runNode has no process")
    val lines = flow {
      var emitted = offset.toInt()
      while (true) {
        val (all, code) = run.state.first { it.first.size > emitted || it.second != null }
        while (emitted < all.size) emit(all[emitted++])
        if (code != null && emitted >= run.state.value.first.size) break
      }
    }
    return flow {
      emit(ProcessOutput(lines))
      emit(ProcessExit(run.state.map { it.second }.filterNotNull().first()))
    }
  }
}

private fun nodeOf(runNode: UID) = Db.find(fleet.kernel.uidAttr, runNode).singleOrNull() ?: error("no run node $runNode")

/** A run configuration: the command it runs and where. */
data class RunConfigEntity(override val eid: EID) : Entity {
  companion object : com.jetbrains.rhizomedb.EntityType<RunConfigEntity>(RunConfigEntity::class, ::RunConfigEntity) {
    val nameAttr = requiredTransient<String>("name")
    val commandAttr = requiredTransient<List<String>>("command")
    val workingDirAttr = optionalTransient<fleet.api.FileAddress>("workingDir")
    val groupAttr = optionalRef<Entity>("group", RefFlags.CASCADE_DELETE_BY)
  }

  val name: String by nameAttr
  val command: List<String> by commandAttr
  val workingDir: fleet.api.FileAddress? by workingDirAttr
  val group: Entity? by groupAttr
}
