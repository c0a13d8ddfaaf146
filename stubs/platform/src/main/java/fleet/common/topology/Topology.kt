// Stand-in for the host's topology: the services registered on this machine, and its file system.
package fleet.common.topology

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.common.run.api.AttachApi
import fleet.common.run.api.RunService
import fleet.api.localPath
import fleet.kernel.changeBlocking
import java.nio.file.Files

class Registration<T>(val api: T)

fun all(key: AttachApi.Companion): List<Registration<AttachApi>> = listOf(Registration(RunService))

/** The entity that stands for a host's file system provider while it is connected. */
data class FsProviderEntity(override val eid: EID) : Entity {
  companion object : EntityType<FsProviderEntity>(FsProviderEntity::class, ::FsProviderEntity) {
    val hostAttr = requiredTransient<HostId>("host")
  }
}

/** A host's file system; every host's is this machine's. */
class Filesystem(val hostId: HostId = HostId.LOCAL) : FsApi {
  fun exists(file: FileAddress): Boolean = Files.exists(file.localPath())

  val provider: FsProviderEntity
    get() = entity(FsProviderEntity.hostAttr, hostId) ?: changeBlocking { new(FsProviderEntity) { it[FsProviderEntity.hostAttr] = hostId } }

  companion object {
    fun lookup(hostId: HostId): Filesystem? = Filesystem(hostId)
  }
}

class Host(val fs: Filesystem) {
  companion object {
    fun lookup(hostId: HostId): Host? = Host(Filesystem(hostId))
  }
}
