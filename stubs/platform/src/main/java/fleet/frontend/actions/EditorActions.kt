// Stand-in for the host's editor actions: callbacks that run on the editor of the action's context.
package fleet.frontend.actions

import andel.editor.MutableEditor
import elnovia.model.ActionBuilder
import elnovia.model.DataKey
import elnovia.model.Presenter
import fleet.common.document.EditorEntity
import fleet.kernel.plugins.ContributionScope

object FleetDataKeys {
  val editorEntity = DataKey<EditorEntity>("editorEntity")
  val lastEditorEntity = DataKey<EditorEntity>("lastEditorEntity")
  val window = DataKey<fleet.frontend.ui.layout.window.WindowEntity>("window")
  val tabGroupEntity = DataKey<fleet.frontend.layout.TabGroupEntity>("tabGroupEntity")
}

/** Lets the action run while the workspace is supervised. */
fun ActionBuilder.allowSupervisor() {
  flags += "allowSupervisor"
}

class EditorPerformScope(val editorEntity: EditorEntity) {
  fun mutate(body: (MutableEditor) -> Unit) = body(editorEntity.editor)
}

fun ActionBuilder.readEditorCallback(body: EditorPerformScope.() -> Unit): Presenter = Presenter {
  val editor = actionContext[FleetDataKeys.editorEntity] ?: return@Presenter false
  EditorPerformScope(editor).body()
  true
}

/** Like [readEditorCallback]; the edits of an undoable callback form one undo step. */
fun ActionBuilder.writeEditorCallback(undoable: Boolean, body: (EditorPerformScope) -> Unit): Presenter = Presenter {
  val editor = actionContext[FleetDataKeys.editorEntity] ?: return@Presenter false
  if (undoable) editor.editor.addHistoryPlace()
  body(EditorPerformScope(editor))
  true
}

fun ContributionScope.actions(vararg actions: elnovia.model.Action) {
  for (action in actions) {
    elnovia.model.Actions.register(action)
    register("action", action.toString(), action)
  }
}

/** Usage statistics of actions. */
object ActionsReports {
  object FieldsDescriptor {
    val durationField = fleet.dock.connectors.fus.FusField<Long>("duration_ms")
  }
}

/** Every registered action. */
fun allActions(): List<elnovia.model.Action> = elnovia.model.Actions.all()

@JvmName("windowManagerOf")
fun elnovia.model.ActionContext.getWindowManager(): elnovia.windowManagement.extensions.WindowManager = elnovia.windowManagement.extensions.windowManager()

val elnovia.model.ActionContext.windowManager: elnovia.windowManagement.extensions.WindowManager get() = getWindowManager()

val elnovia.model.ActionContext.windowEntity: fleet.frontend.ui.layout.window.WindowEntity? get() = get(FleetDataKeys.window)

/** Lets a shortcut be bound to the action. */
fun ContributionScope.registerKeyBoundableAction(id: elnovia.model.ActionId) {
  register("key-boundable action", id.id, id)
}

/** Actions whose use is counted. */
fun ContributionScope.reportedActions(ids: Collection<elnovia.model.ActionId>) {
  register("reported actions", ids.joinToString(), ids)
}
