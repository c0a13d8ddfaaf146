/*
 * Database change that deletes the given progress overlay entity, such as the one returned by
 * ProgressOverlayChange.
 */
package fleet.ai.frontend.terminal

import com.jetbrains.rhizomedb.ChangeScope

internal class DeleteProgressOverlayChange(private val progressOverlayEntity: ProgressOverlayEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.delete(progressOverlayEntity)
  }
}
