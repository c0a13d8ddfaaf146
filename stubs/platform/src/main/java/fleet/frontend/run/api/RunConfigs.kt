// Stand-in for the host's run of a configuration: a run task request of its command, which the run service starts.
package fleet.frontend.run.api

import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.frontend.user.currentUser
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json

enum class RunOrigin { GUTTER, TOOLBAR, OTHER }

/** Runs the configuration; false when it has no command to run. This host has no debugger, so [debug] runs it too. */
suspend fun runConfigNode(config: RunConfigEntity, debug: Boolean, origin: RunOrigin): Boolean {
  val command = config.command.takeIf { it.isNotEmpty() } ?: return false
  val user = currentUser()
  change {
    shared {
      new(RunTaskRequestEntity) {
        it[RunTaskRequestEntity.RequestorAttr] = user
        it[RunTaskRequestEntity.RunTaskAttr] = RunTask(config.name, CommandLineTask.TYPE, config.workingDir,
                                                       Json.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask(command.first(), command.drop(1))))
        it[RunTaskRequestEntity.IsHiddenAttr] = false
      }
    }
  }
  fleet.frontend.run.impl.config.recent.apply { remove(config); add(config) }
  return true
}
