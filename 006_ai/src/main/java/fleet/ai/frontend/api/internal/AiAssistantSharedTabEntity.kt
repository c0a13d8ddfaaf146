package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags

import fleet.kernel.DurableEntityType

/**
 * Durable tab entity bound to a chat; it is deleted together with the referenced chat.
 */
data class AiAssistantSharedTabEntity(override val eid: EID) : Entity {
  /**
   * Durable, unlike AiAssistantTabEntity, whose type is a plain EntityType; each tab entity and
   * its shared tab delete each other.
   */
  companion object : DurableEntityType<AiAssistantSharedTabEntity>(
    AiAssistantSharedTabEntity::class,
    ::AiAssistantSharedTabEntity,
  ) {
    val chatAttr = requiredRef<AiChatEntity>("chat", RefFlags.CASCADE_DELETE_BY)
  }

  val chat by chatAttr
}
