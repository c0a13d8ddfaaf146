/*
 * Builds a request entity that asks to run the launcher as a command-line task for the current
 * user in their home directory. An instance is a function over SharedChangeScope, so it can be
 * passed wherever an entity initializer of that type is expected.
 */
package fleet.localSupervisor.frontend

import fleet.api.FileAddress
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.user.UserEntity
import fleet.kernel.SharedChangeScope
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json

internal class RunTaskRequestEntityInit(private val currentUser: UserEntity,
                                        private val userHome: FileAddress,
                                        private val host: LocalShipsHost,
                                        private val launcherArgs: List<String>) : (SharedChangeScope) -> RunTaskRequestEntity {

  /**
   * shared.new creates the entity and fills its attributes inside the given shared change scope.
   */
  override fun invoke(shared: SharedChangeScope): RunTaskRequestEntity = shared.new(RunTaskRequestEntity) {
    it[RunTaskRequestEntity.RequestorAttr] = currentUser
    // The command-line payload is stored as a JSON element encoded with CommandLineTask's
    // serializer, with the launcher path as the executable and launcherArgs as its arguments.
    it[RunTaskRequestEntity.RunTaskAttr] = RunTask(id = "run launcher",
                                                   type = CommandLineTask.TYPE,
                                                   cwd = userHome,
                                                   task = Json.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask(
                                                     commandLine = host.launcherPath.toString(),
                                                     arguments = launcherArgs)))
    // The task is created visible.
    it[RunTaskRequestEntity.IsHiddenAttr] = false
  }
}
