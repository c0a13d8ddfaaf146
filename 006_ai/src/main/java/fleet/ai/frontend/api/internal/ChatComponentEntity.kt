/*
 * Declares a mixin of attributes shared by chat entities: a required parent chat flagged
 * CASCADE_DELETE_BY, a time, a hidden flag, an optional finished flag and an optional thread.
 * Subtypes override isUserMsg, isTaskCall and rawContent, which default to false, false and empty.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import kotlinx.serialization.builtins.serializer

/**
 * Chat-related component of mixin attributes
 */
abstract class ChatComponentEntity(override val eid: Int) : Entity {
  var parentChat by ParentChatAttr
  var time by TimeAttr
  var hidden by HiddenAttr
  var finished by FinishedAttr
  var thread by ThreadAttr
  open val isUserMsg: Boolean
    get() = false
  open val isTaskCall: Boolean
    get() = false

  open fun rawContent(): String = ""

  /**
   * The base version only assigns the thread and ignores cancelAttached.
   */
  open fun setThread(newThread: ChatThreadEntity, cancelAttached: Boolean = false) {
    thread = newThread
  }

  companion object : Mixin<ChatComponentEntity>(ChatComponentEntity::class, 2) {
    val ParentChatAttr = requiredRef<AiChatEntity>("parentChat", RefFlags.CASCADE_DELETE_BY)
    val ThreadAttr = optionalRef<ChatThreadEntity>("thread")
    val TimeAttr = requiredValue("time", Long.serializer())
    val HiddenAttr = requiredValue("hidden", Boolean.serializer())
    /**
     * The property is named finished, but its value is stored under the attribute name
     * "finished2".
     */
    val FinishedAttr = optionalValue("finished2", Boolean.serializer())
  }
}
