/*
 * Takes the single notification creator that the plugin registers and publishes three errors, one
 * of them a repeat, each in its own shared change. Only one notification per error id is kept, in
 * publishing order.
 */
package fleet.plugins.misc.workspace.notifications

import fleet.common.notifications.SharedNotificationEntity
import fleet.kernel.SharedChangeScope
import fleet.kernel.changeBlocking
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.shared
import fleet.plugins.misc.common.notifications.FsdErrorNotificationSharedEntityPayload
import kotlin.test.Test
import kotlin.test.assertEquals

class FsdErrorNotificationTest {
  @Test
  fun `the registered creator publishes one notification per error id`() {
    val creator = loadPlugin(WorkspaceNotificationsPlugin()).scope
      .contributed<(ErrorNotification) -> (SharedChangeScope) -> Unit>("notification creator").single()
    // creator(n) builds the change for one error, which is then applied to this shared scope.
    fun publish(n: ErrorNotification) = changeBlocking { shared { creator(n)(this) } }
    publish(ErrorNotification("e1", "FSD-1"))
    publish(ErrorNotification("e1", "FSD-1"))
    publish(ErrorNotification("e2", "FSD-2"))
    val payloads = SharedNotificationEntity.all().map { it.payload as FsdErrorNotificationSharedEntityPayload }
    assertEquals(listOf("e1" to "FSD-1", "e2" to "FSD-2"), payloads.map { it.id to it.errorCode })
  }
}
