/*
 * Configures the builder to allow the supervisor, take the editor entity as optional and bind the
 * ExpandSelection trigger, then returns a read editor callback whose receiver scope goes to
 * ExpandSelectionEditorRead.
 */
package fleet.frontend.lang

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import elnovia.model.ActionBuilder
import elnovia.model.CommonTrigger
import elnovia.model.Presenter

internal object ExpandSelectionAction: (ActionBuilder) -> Presenter {
  override fun invoke(actionBuilder: ActionBuilder): Presenter {
    actionBuilder.allowSupervisor()
    actionBuilder.optional(FleetDataKeys.editorEntity)
    actionBuilder.shortcut(CommonTrigger.ExpandSelection)
    return actionBuilder.readEditorCallback { ExpandSelectionEditorRead(this) }
  }
}
