// Stand-in for the host's project roots shared with the workspace.
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.kernel.DurableEntityType

data class SharedProjectRootEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val addressAttr = requiredValue("address", FileAddress.serializer())
  }

  val address: FileAddress by addressAttr
  val fileAddress: FileAddress get() = address
}
