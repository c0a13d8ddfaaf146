/*
 * A chat component that stores one required, serialized chat message and derives its user-message
 * and task-call flags from that message's runtime type.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Mixin

abstract class ChatPayloadComponentEntity(eid: Int) : ChatComponentEntity(eid) {

  override val isUserMsg: Boolean get() = message is AiChatUserMessage
  override val isTaskCall: Boolean get() = message is AiChatTaskMessage

  var message: AiChatMessage by MessageAttr

  companion object : Mixin<ChatPayloadComponentEntity>(ChatPayloadComponentEntity::class, ChatComponentEntity) {

    val MessageAttr: Required<AiChatMessage> =
      requiredValue("message", AiChatMessageSerializer())

  }

}
