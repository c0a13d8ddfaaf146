// Stand-in for the host's window layout: one window, and how a view is shown in it.
package fleet.frontend.layout

import fleet.kernel.changeBlocking

typealias WindowEntity = fleet.frontend.ui.layout.window.WindowEntity

/** The window of this host; made when first asked for. */
fun lastFocusedWindow(): WindowEntity =
  WindowEntity.all().lastOrNull() ?: changeBlocking { new(WindowEntity) }

/** How a view is shown: focused or not, as a preview, docked, and in which window. */
data class ShowOpts(
  val requestFocus: Boolean = true,
  val preview: Boolean = false,
  val isOpenToTheSide: Boolean = false,
  val dock: Boolean = false,
  val floatOnTop: Boolean = false,
  val newTab: Boolean = false,
  val targetTabGroup: Any? = null,
  val window: WindowEntity? = null,
  val windowEntity: WindowEntity? = null,
  val targetWindow: WindowEntity? = null,
  val lastFocusedWebWindow: WindowEntity? = null,
)

/** A group of tabs in a window. */
data class TabGroupEntity(override val eid: com.jetbrains.rhizomedb.EID) : com.jetbrains.rhizomedb.Entity {
  companion object : com.jetbrains.rhizomedb.EntityType<TabGroupEntity>(TabGroupEntity::class, ::TabGroupEntity) {
    val windowAttr = requiredRef<WindowEntity>("window", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY)
  }
}
