// Stand-in for the host's launcher helpers: the launcher's stop command, its output, and the connection to a workspace.
package fleet.supervisor.api.util

import fleet.api.WorkspaceId
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.withContext
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

fun getLauncherStopArguments(workspaceId: String, cachesPath: String): List<String> =
  listOf("stop", "--workspace-id", workspaceId, "--caches", cachesPath)

/** What the launcher printed up to the line with its port: `port=N`; lines starting `error:` are errors. */
class LauncherOutput(val port: Int?, val errors: List<String>, val output: List<String>)

suspend fun Flow<String>.processLauncherOutput(): LauncherOutput {
  var port: Int? = null
  val errors = mutableListOf<String>()
  val output = mutableListOf<String>()
  transformWhile<String, Unit> { line ->
    when {
      line.startsWith("port=") -> port = line.removePrefix("port=").trim().toIntOrNull()
      line.startsWith("error:") -> errors += line.removePrefix("error:").trim()
      else -> output += line
    }
    port == null
  }.collect()
  return LauncherOutput(port, errors, output)
}

/** Connects to the workspace on the port, trying again for ten seconds while it is not up yet, and runs [body] on the connection. */
suspend fun connectToWorkspace(
  host: InetAddress,
  port: Int,
  shipId: ShipId,
  shipDescriptor: ShipDescriptor,
  windowId: Long?,
  workspaceId: WorkspaceId,
  retryUntilAvailable: Boolean,
  body: suspend (ShipHandle) -> Unit,
) {
  val deadline = System.currentTimeMillis() + 10_000
  val socket = withContext(Dispatchers.IO) {
    while (true) {
      try {
        return@withContext Socket().apply { connect(InetSocketAddress(host, port), 1000) }
      }
      catch (e: ConnectException) {
        if (!retryUntilAvailable || System.currentTimeMillis() > deadline) throw e
        delay(100)
      }
    }
    @Suppress("UNREACHABLE_CODE") error("unreachable")
  }
  socket.use {
    val greeting = withContext(Dispatchers.IO) { it.getInputStream().bufferedReader().readLine() ?: "" }
    body(ShipHandle(shipId, greeting))
  }
}
