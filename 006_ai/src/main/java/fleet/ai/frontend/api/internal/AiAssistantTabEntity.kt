/*
 * Represents one AI chat tab as a plain entity type tied to a chat and a durable shared tab. Its
 * transient attributes hold the chat type, the two command channels, the running request, an
 * optional custom send action and view flags; the getters read these through delegated properties.
 */
package fleet.ai.frontend.api.internal

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.getEmptyState
import fleet.navigation.frontend.api.AiChatType

import kotlin.Result

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

import elnovia.ReadScope

data class AiAssistantTabEntity(override val eid: EID) : Entity {

  companion object : EntityType<AiAssistantTabEntity>(AiAssistantTabEntity::class, ::AiAssistantTabEntity) {
    val chat = requiredRef<AiChatEntity>("chat", RefFlags.CASCADE_DELETE_BY)
    val chatType = requiredTransient<AiChatType>("chatType")
    val sendChannel = requiredTransient<SendChannel<AiChatCommand>>("sendChannel")
    val receiveChannel = requiredTransient<ReceiveChannel<AiChatCommand>>("receiveChannel")
    val currentRequest = optionalTransient<Deferred<Result<*>>>("currentRequest")
    val customSendAction = optionalTransient<AiChatSendAction>("customSend")

    val historyLength = requiredTransient<Int>("historyLength")

    /**
     * Cascades in both directions: deleting this tab deletes its shared tab, deleting the shared
     * tab deletes this tab, and since the shared tab is deleted with its chat, removing the chat
     * removes both.
     */
    val sharedTab = requiredRef<AiAssistantSharedTabEntity>("sharedTab", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    var showThreadsList = requiredTransient<Boolean>("showThreadsList")
    val needsCommitRangeSelection = optionalTransient<Boolean>("needsCommitRangeSelection")
  }

  val chat by Companion.chat
  val chatType by Companion.chatType
  val sendChannel by Companion.sendChannel
  val receiveChannel by Companion.receiveChannel
  val currentRequest by Companion.currentRequest
  val historyLength by Companion.historyLength
  val sharedTab by Companion.sharedTab
  var showThreadsList by Companion.showThreadsList
  var customSend by Companion.customSendAction
  private val needsCommitRangeSelectionOpt by Companion.needsCommitRangeSelection
  /**
   * An unset attribute reads as false.
   */
  val needsCommitRangeSelection: Boolean get() = needsCommitRangeSelectionOpt ?: false

  /**
   * True only while a request is stored and its Deferred is still active; an absent, completed or
   * cancelled request gives false.
   */
  fun waitingForResponse(): Boolean = currentRequest?.isActive ?: false

  @Composable
  fun getChatInputHint(scope: Any): String {
    // custom hint takes precedence
    customSend?.inputHint?.let { return it }
    return getEmptyState(chatType).inputHint(scope)
  }
}
