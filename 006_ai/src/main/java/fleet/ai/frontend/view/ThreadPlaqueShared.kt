/*
 * Within a shared change, makes the thread the chat's current one and copies the thread's name
 * onto the chat.
 */
package fleet.ai.frontend.view

import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.ChatThreadEntity
import fleet.kernel.SharedChangeScope

internal class ThreadPlaqueShared(val chat: AiChatEntity, val thread: ChatThreadEntity) : (SharedChangeScope) -> Unit {
  override fun invoke(shared: SharedChangeScope) {
    chat.currentThread = thread
    chat.name = thread.name
  }
}
