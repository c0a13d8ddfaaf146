/*
 * Defines a reusable function object that, given a change scope, creates the error notification
 * shown when the test suite file cannot be found.
 */
package fleet.ai.frontend.api.internal

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.createErrorNotification

internal object MissingTestSuiteNotification : (ChangeScope) -> NotificationEntity {
  override fun invoke(change: ChangeScope): NotificationEntity {
    return change.createErrorNotification(
      "File with the test suite not found. Cannot continue this unit test generation session.",
    )
  }
}
