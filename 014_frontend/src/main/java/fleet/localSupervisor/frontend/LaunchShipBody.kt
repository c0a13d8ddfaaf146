/*
 * Launches a local ship by reading the launcher process's output to find a port, connecting to the
 * workspace there and then shutting the launcher down. The run extension attaches to the run
 * node's output stream and turns a process exit into an error. It parses the lines with
 * processLauncherOutput and passes the port to connectToWorkspace, whose handle callback is
 * forwarded to cc. stopLauncher runs on both exits and takes its command line from stopCommand.
 */
package fleet.localSupervisor.frontend

import fleet.common.run.api.AttachApi
import fleet.common.run.api.ProcessExit
import fleet.common.run.api.ProcessOutput
import fleet.common.run.api.RunNodeEntity
import fleet.common.topology.all
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.supervisor.api.util.connectToWorkspace
import fleet.supervisor.api.util.getLauncherStopArguments
import fleet.supervisor.api.util.processLauncherOutput
import fleet.util.NetUtils
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Attaches to the launcher's run node, connects to the workspace on the port
 * reported in the launcher output and runs the launcher's stop command afterwards,
 * both on success and on failure.
 * */
internal class LaunchShipBody(private val runNodeEntity: RunNodeEntity,
                              private val params: LocalSupervisorWorkspaceParams,
                              private val shipId: ShipId,
                              private val shipDescriptor: ShipDescriptor,
                              private val windowId: Long?,
                              private val host: LocalShipsHost,
                              private val cachesPath: Path,
                              private val cc: suspend (CoroutineScope, ShipHandle) -> Unit) {
  /**
   * The command is the launcher executable followed by stop arguments built from the workspace UID
   * string and the absolute caches path. As a list, ProcessBuilder passes each entry as a separate
   * argument with no shell parsing.
   */
  private fun stopCommand() = listOf(host.launcherPath.toString()) + getLauncherStopArguments(params.workspaceId.uid.id, cachesPath.absolutePathString())

  suspend fun CoroutineScope.run() {
    try {
      // single() throws when there is no AttachApi or more than one, and that failure goes through
      // the catch below, so the launcher is still stopped.
      val runService = all(AttachApi).single().api
      // flatMapConcat keeps the output lines in order, and a ProcessExit event raises an exception
      // carrying the exit code instead of producing lines.
      val result = runService.attach(runNodeEntity.deprecatedUid(), emptyFlow(), 0L).flatMapConcat {
        when (it) {
          is ProcessOutput -> it.lines
          is ProcessExit -> flow { error("Process exited with code ${it.exitCode}") }
        }
      }.processLauncherOutput()
      // With no port found, the exception message includes every collected error and output line
      // to help diagnose the launcher.
      val port = result.port
                 ?: throw RuntimeException("Can't connect to workspace: port not found in output.\nErrors: " +
                                           result.errors.joinToString(transform = { it.toString() }) +
                                           "\nOutput: \n" +
                                           result.output.joinToString(transform = { it.toString() }))

      val localHost = NetUtils.localHost()
      // retryUntilAvailable keeps trying until the workspace on this port accepts the connection,
      // and the handle it yields is passed to cc with the run's scope.
      connectToWorkspace(host = localHost,
                         port = port,
                         shipId = shipId,
                         shipDescriptor = shipDescriptor,
                         windowId = windowId,
                         workspaceId = params.workspaceId,
                         retryUntilAvailable = true,
                         { shipHandle -> cc(this, shipHandle) })
      // Once connectToWorkspace returns, the launcher's run task is hidden in a single change
      // transaction.
      change {
        changeRunTask(runNodeEntity).hide()
      }
    }
    catch (e: Throwable) {
      // A cancelled launch still stops the launcher, so the stop runs outside the cancellation.
      withContext(NonCancellable) { stopLauncher() }
      // The original exception is rethrown after the stop, but if stopLauncher itself throws, its
      // exception propagates instead.
      throw e
    }
    // On success the stop is not wrapped in NonCancellable, so cancellation at this point can
    // interrupt it.
    stopLauncher()
  }

  private suspend fun stopLauncher() {
    val shutdownCommand = stopCommand()
    // Starting a process blocks the thread, so it runs on the IO dispatcher, and cancellation
    // interrupts that thread.
    val process = runInterruptible(Dispatchers.IO) {
      ProcessBuilder(shutdownCommand).start()
    }
    // This suspends until the stop process ends. A non-zero exit code is only logged and does not
    // fail the launch.
    val exitCode = process.onExit().await().exitValue()
    if (exitCode != 0) {
      LocalSupervisor.log.error { "`${shutdownCommand.joinToString(" ")}` finished with exit code $exitCode" }
    }
  }
}
