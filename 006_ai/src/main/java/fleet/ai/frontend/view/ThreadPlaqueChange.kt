/*
 * A change-scope action that switches a chat to a thread by running ThreadPlaqueShared in the
 * shared part of the change.
 */
package fleet.ai.frontend.view

import com.jetbrains.rhizomedb.ChangeScope

import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.ChatThreadEntity
import fleet.kernel.shared

internal class ThreadPlaqueChange(val chat: AiChatEntity, val thread: ChatThreadEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.shared(ThreadPlaqueShared(chat, thread))
  }
}
