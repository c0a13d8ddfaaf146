/*
 * Tests LocalShipsHost with a stub launcher and with shell-script launchers that log each call's
 * first argument. A good launch must hand back the workspace greeting, hide its run request and
 * finish with stopped in the output. A launcher that fails or is cancelled while waiting must
 * still receive a stop call.
 */
package fleet.localSupervisor.frontend

import fleet.api.toFileAddress
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.user.UserEntity
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.kernel.changeBlocking
import fleet.kernel.shared
import fleet.supervisor.api.LaunchShipScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LocalShipsHostTest {
  private val caches = Files.createTempDirectory("caches")
  private val user = changeBlocking { shared { new(UserEntity) { it[UserEntity.nameAttr] = "user" } } }

  /**
   * The greeting stays empty when the timeout passes or the connect callback never runs.
   * Exceptions from the launch reach the caller.
   */
  private fun launch(host: LocalShipsHost, params: LocalSupervisorWorkspaceParams, timeoutMillis: Long = 60_000): String = runBlocking {
    var greeting = ""
    val scope = LaunchShipScope(ShipDescriptor("workspace"), caches, user, caches.toFileAddress(), this)
    withTimeoutOrNull(timeoutMillis) { with(host) { scope.launchShip(null, ShipId("ship"), params) { _, handle -> greeting = handle.greeting } } }
    greeting
  }

  private fun launcherScript(name: String, log: Path, launch: String): Path = caches.resolve(name).also {
    // The escaped dollar reaches the script as $1, while the log path is put in by Kotlin. Only a
    // launch call runs the given command, so stop is only logged.
    Files.writeString(it, "#!/bin/sh\necho \"\$1\" >> '$log'\nif [ \"\$1\" = launch ]; then $launch; fi\n")
    it.toFile().setExecutable(true)
  }

  /**
   * single throws unless exactly one run node's task mentions the workspace id.
   */
  private fun nodeOf(workspaceId: String): RunNodeEntity =
    RunNodeEntity.all().single { it.request?.runTask?.task.toString().contains(workspaceId) }

  /**
   * This polls for up to 20 seconds and does not fail on timeout. The status assertion that
   * follows does.
   */
  private fun awaitTerminal(node: RunNodeEntity) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!node.status.terminal && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }

  @Test
  fun `the launcher is started, its port read, the workspace connected on localhost and the launcher stopped`() {
    // The stub launcher is resolved relative to the module's working directory.
    val host = LocalShipsHost(Paths.get("../stubs/ship-launcher/launcher").toAbsolutePath().normalize())
    val params = runBlocking { host.shipParams("/tmp/project") }
    // The stub greets with workspace followed by the id.
    assertEquals("workspace ${params.workspaceId.uid.id}", launch(host, params))
    val node = nodeOf(params.workspaceId.uid.id)
    assertTrue(node.request!!.isHidden)
    awaitTerminal(node)
    assertEquals(RunNodeStatus.FINISHED, node.status)
    assertTrue("stopped" in node.output, node.output.toString())
  }

  @Test
  fun `a launcher that exits without a port fails the launch and is still stopped`() {
    val log = caches.resolve("calls.log")
    // The script prints an error, exits with code 3, and never reports a port.
    val host = LocalShipsHost(launcherScript("broken-launcher", log, "echo 'error: no license for the workspace'; exit 3"))
    val error = assertFailsWith<IllegalStateException> { launch(host, host.emptyWorkspaceParams()) }
    assertEquals("Process exited with code 3", error.message)
    // The stop call comes after the failed launch.
    assertEquals(listOf("launch", "stop"), Files.readAllLines(log))
    assertTrue(RunTaskRequestEntity.all().isNotEmpty())
  }

  @Test
  fun `a launch cancelled while it waits for the port still stops the launcher`() {
    val log = caches.resolve("slow.log")
    val host = LocalShipsHost(launcherScript("slow-launcher", log, "sleep 5"))
    // Sleeping five seconds outlasts the one-second timeout, so the launch is cancelled while it
    // waits.
    assertEquals("", launch(host, host.emptyWorkspaceParams(), timeoutMillis = 1_000))
    assertEquals(listOf("launch", "stop"), Files.readAllLines(log))
  }
}
