// Stand-in for the host's topology: the services registered on this machine, and its file system.
package fleet.common.topology

import fleet.api.FileAddress
import fleet.common.run.api.AttachApi
import fleet.common.run.api.RunService
import fleet.api.localPath
import java.nio.file.Files

class Registration<T>(val api: T)

fun all(key: AttachApi.Companion): List<Registration<AttachApi>> = listOf(Registration(RunService))

/** The local file system. */
class Filesystem {
  fun exists(file: FileAddress): Boolean = Files.exists(file.localPath())
}
