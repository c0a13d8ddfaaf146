/*
 * Runs Project Preflight launches of the Mercury common plugin against the checker at the path
 * given to the kdoctorPath setting, inside the stubs folder. The companion loads the plugin once
 * for the class. Each test instance gets its own empty temporary folder, registered as a shared
 * project root, which its launches check. Run status and the kept problems are polled with
 * deadlines. The last tests cover short message notifications per root and the plugin's
 * contributions.
 */
package fleet.mercury.common

import com.jetbrains.rhizomedb.entity
import fleet.api.toFileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.settings.Settings
import fleet.kernel.changeBlocking
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.shared
import fleet.mercury.common.entities.MercuryNotificationType
import fleet.mercury.common.entities.MercuryShortMessageNotificationPayloadEntity
import fleet.mercury.common.entities.createMercuryShortMessageNotificationEntity
import fleet.mercury.common.kdoctor.KdoctorLaunchEntity
import fleet.mercury.common.kdoctor.KdoctorProblemEntity
import fleet.mercury.common.kdoctor.RecentKdoctorLaunchEntity
import fleet.mercury.common.kdoctor.stopKdoctorLaunch
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KdoctorTest {
  companion object {
    /**
     * The path is set before the plugin loads, and the companion initializes once, so all tests
     * share this one loaded plugin.
     */
    val plugin = run {
      Settings.set(kdoctorPath, "../stubs/kdoctor/kdoctor")
      loadPlugin(MercuryCommonPlugin())
    }
  }

  private val project = Files.createTempDirectory("project")
  private val root = changeBlocking { shared { new(SharedProjectRootEntity) { it[SharedProjectRootEntity.addressAttr] = project.toFileAddress() } } }

  private fun launch(): KdoctorLaunchEntity = changeBlocking {
    // Reading plugin makes the companion initialize, so the plugin is loaded before the launch
    // entity is made.
    plugin
    shared { KdoctorLaunchEntity(xcode = false, android = false, gradle = false, gradleProject = true, root = root, environment = mapOf("LANG" to "C")) }
  }

  private fun awaitStatus(node: RunNodeEntity, done: (RunNodeStatus) -> Boolean) {
    // Polls every 20 ms for up to 30 seconds; a timeout returns quietly and leaves the failure to
    // the next assertion.
    val deadline = System.currentTimeMillis() + 30_000
    while (!done(node.status) && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }

  @Test
  fun `a project preflight run keeps the problems kdoctor reports`() {
    val launch = launch()
    assertEquals("Project Preflight", launch.runNode.title)
    awaitStatus(launch.runNode) { it.terminal }
    assertEquals(RunNodeStatus.FAILED, launch.runNode.status)
    assertTrue(launch.runNode.output.any { it.startsWith("[x] Gradle project") }, launch.runNode.output.toString())
    assertTrue(launch.attachedOutput)
    val deadline = System.currentTimeMillis() + 5_000
    // The problem entity can come later than the terminal status, so it has its own five-second
    // poll.
    while (entity(KdoctorProblemEntity.requestAttr, launch) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue(entity(KdoctorProblemEntity.requestAttr, launch) != null)

    // With a settings script and a build script present, the Gradle project check passes, so the
    // rerun finishes and keeps no problem.
    Files.writeString(project.resolve("settings.gradle.kts"), "")
    Files.writeString(project.resolve("build.gradle.kts"), "")
    // A launch made from another reruns it with the same settings in a new run node.
    val clean = changeBlocking { shared { KdoctorLaunchEntity(launch) } }
    awaitStatus(clean.runNode) { it.terminal }
    assertEquals(RunNodeStatus.FINISHED, clean.runNode.status)
    assertNull(entity(KdoctorProblemEntity.requestAttr, clean))
  }

  @Test
  fun `restarting stops the running launch and starts one with the same settings`() {
    val first = launch()
    awaitStatus(first.runNode) { it == RunNodeStatus.RUNNING }
    val second = changeBlocking { shared { KdoctorLaunchEntity(first) } }
    assertEquals(RunNodeStatus.STOPPED, first.runNode.status)
    assertNotEquals(first.runNode, second.runNode)
    assertEquals(listOf(first.gradleProject, first.root, first.environment), listOf(second.gradleProject, second.root, second.environment))
    // Only the newest launch is the recent one; single fails when there is none or more than one.
    assertEquals(second, RecentKdoctorLaunchEntity.single().launch)
    // A finished run is not relabelled as stopped.
    awaitStatus(second.runNode) { it.terminal }
    val status = second.runNode.status
    changeBlocking { shared { stopKdoctorLaunch(second) } }
    assertEquals(status, second.runNode.status)
    assertEquals(RunNodeStatus.STOPPED, first.runNode.status)
  }

  @Test
  fun `a short message notification is kept for its project root`(): Unit = runBlocking {
    createMercuryShortMessageNotificationEntity("Preview", "Build finished", MercuryNotificationType.INFO, root)
    // The root is unique to this test instance, so single picks out the payload just made.
    val payload = MercuryShortMessageNotificationPayloadEntity.all().single { it.root == root }
    assertEquals(listOf("Preview", "Build finished", MercuryNotificationType.INFO), listOf(payload.caption, payload.message, payload.type))
  }

  @Test
  fun `the plug-in registers the entity types and the compose preview settings`() {
    val registered = plugin.scope.contributions.map { it.kind to it.name }
    assertTrue(("entity type" to "KdoctorLaunchEntity") in registered && ("entity type" to "ComposeBuildOutputEntity") in registered)
    assertTrue(("settings key" to "compose.previews.instantReloadTime") in registered)
  }
}
