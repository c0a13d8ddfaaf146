/*
 * Allows the supervisor, takes the editor entity as optional, registers a name alias rather than a
 * shortcut, and returns a read editor callback that hands its scope to MoveToPrevWordEditorRead.
 */
package fleet.frontend.lang

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import elnovia.model.ActionBuilder
import elnovia.model.Presenter

internal object MoveToPrevWordAction: (ActionBuilder) -> Presenter {
  override fun invoke(actionBuilder: ActionBuilder): Presenter {
    actionBuilder.allowSupervisor()
    actionBuilder.optional(FleetDataKeys.editorEntity)
    actionBuilder.nameAliases("Move Cursors to Previous Word")
    return actionBuilder.readEditorCallback { MoveToPrevWordEditorRead(this) }
  }
}
