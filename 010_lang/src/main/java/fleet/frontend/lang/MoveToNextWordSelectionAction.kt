/*
 * Configures the builder to allow the supervisor and take the editor entity as optional, registers
 * a name alias rather than a shortcut, and returns a read editor callback handing its scope to
 * MoveToNextWordSelectionEditorRead.
 */
package fleet.frontend.lang

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import elnovia.model.ActionBuilder
import elnovia.model.Presenter

internal object MoveToNextWordSelectionAction: (ActionBuilder) -> Presenter {
  override fun invoke(actionBuilder: ActionBuilder): Presenter {
    actionBuilder.allowSupervisor()
    actionBuilder.optional(FleetDataKeys.editorEntity)
    actionBuilder.nameAliases("Move Cursors to Next Word with Selection")
    return actionBuilder.readEditorCallback { MoveToNextWordSelectionEditorRead(this) }
  }
}
