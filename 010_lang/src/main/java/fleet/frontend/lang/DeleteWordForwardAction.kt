/*
 * Configures the builder to allow the supervisor, take the editor entity as optional and bind the
 * DeleteWordForward trigger, then returns the presenter that writeEditorCallback builds around
 * DeleteWordForwardEditorWrite.
 */
package fleet.frontend.lang

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.writeEditorCallback
import elnovia.model.ActionBuilder
import elnovia.model.CommonTrigger
import elnovia.model.Presenter

internal object DeleteWordForwardAction: (ActionBuilder) -> Presenter {
  override fun invoke(actionBuilder: ActionBuilder): Presenter {
    actionBuilder.allowSupervisor()
    actionBuilder.optional(FleetDataKeys.editorEntity)
    actionBuilder.shortcut(CommonTrigger.DeleteWordForward)
    return actionBuilder.writeEditorCallback(true, DeleteWordForwardEditorWrite)
  }
}
