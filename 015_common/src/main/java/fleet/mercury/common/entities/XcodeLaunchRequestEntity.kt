/*
 * Declares a durable entity whose only attribute is a required reference to a
 * SharedProjectRootEntity, which is read back through the root property.
 */
package fleet.mercury.common.entities

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.DurableEntityType
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

data class XcodeLaunchRequestEntity(override val eid: EID) : Entity {

  companion object : DurableEntityType<XcodeLaunchRequestEntity>(XcodeLaunchRequestEntity::class, ::XcodeLaunchRequestEntity) {

    /**
     * The logger sits on the companion object, so a single logger is shared by every instance of
     * this entity.
     */
    val logger: KLogger = KLoggers.logger(XcodeLaunchRequestEntity::class)

    val RootAttr = requiredRef<SharedProjectRootEntity>("root", RefFlags.CASCADE_DELETE_BY)
  }

  val root: SharedProjectRootEntity by RootAttr
}
