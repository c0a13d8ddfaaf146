// Stand-in for the host's users: one local user entity.
package fleet.common.user

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

data class UserEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<UserEntity>(UserEntity::class, ::UserEntity) {
    val nameAttr = requiredValue("name", String.serializer())
  }

  val name: String by nameAttr
}
