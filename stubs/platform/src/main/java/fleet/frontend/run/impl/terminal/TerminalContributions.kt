// Stand-in for the host's terminal contributions: menu actions that plug-ins add for each terminal, and how their
// overlays are drawn and take dropped files.
package fleet.frontend.run.impl.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import elnovia.ElnoviaContext
import elnovia.model.Action
import elnovia.ui.components.editor.EditorData
import fleet.frontend.run.impl.terminal.view.TerminalOverlayEntity
import fleet.frontend.ui.layout.window.DndData
import fleet.kernel.plugins.ContributionScope
import fleet.util.openmap.BoundedOpenMap
import kotlin.reflect.KClass

/** Draws an overlay after the terminal's prompt, with the editor's data. */
typealias TerminalOverlayRenderer<T> = @Composable ElnoviaContext.(T, State<BoundedOpenMap<EditorData, Any>>, String) -> Unit

object TerminalContributions {
  val menuActions = java.util.concurrent.CopyOnWriteArrayList<TerminalContext.() -> Action>()
  val renderers = java.util.concurrent.ConcurrentHashMap<KClass<*>, TerminalOverlayRenderer<Any>>()
  val dndHandlers = java.util.concurrent.ConcurrentHashMap<KClass<*>, (Any, DndData) -> Unit>()
}

/** The actions of the terminal's menu: one of each contribution, for this terminal. */
fun TerminalContext.menuActions(): List<Action> = TerminalContributions.menuActions.map { it(this) }

fun ContributionScope.terminalMenuAction(action: TerminalContext.() -> Action) {
  TerminalContributions.menuActions += action
  register("terminal menu action", action.toString(), action)
}

@Suppress("UNCHECKED_CAST")
fun <T : TerminalOverlayEntity> ContributionScope.terminalOverlayRenderer(overlayClass: KClass<T>, overlayRenderer: TerminalOverlayRenderer<T>) {
  TerminalContributions.renderers[overlayClass] = { overlay, data, prefix -> overlayRenderer(overlay as T, data, prefix) }
  register("terminal overlay renderer", overlayClass.toString(), overlayRenderer)
}

@Suppress("UNCHECKED_CAST")
fun <T : TerminalOverlayEntity> ContributionScope.terminalOverlayDndHandler(overlayClass: KClass<T>, overlayDndHandler: (T, DndData) -> Unit) {
  TerminalContributions.dndHandlers[overlayClass] = overlayDndHandler as (Any, DndData) -> Unit
  register("terminal overlay drop handler", overlayClass.toString(), overlayDndHandler)
}

/** Drops the data on the overlay: its class's handler takes it. */
fun dropOnOverlay(overlay: TerminalOverlayEntity, data: DndData) {
  TerminalContributions.dndHandlers[overlay::class]?.invoke(overlay, data)
}
