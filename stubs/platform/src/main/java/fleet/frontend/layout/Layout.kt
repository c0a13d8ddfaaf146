// Stand-in for the host's window layout: one window whose main panel holds a tab group with a tab for each view shown,
// and empty side panels; what the shown view offers makes the window's action context.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import elnovia.model.ActionContext
import elnovia.model.DataKey
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.Views
import fleet.frontend.navigation.displayName
import fleet.kernel.changeBlocking
import fleet.navigation.common.api.ViewTypeId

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
  val targetTabGroup: TabGroupEntity? = null,
  val window: WindowEntity? = null,
  val windowEntity: WindowEntity? = null,
  val targetWindow: WindowEntity? = null,
  val lastFocusedWebWindow: WindowEntity? = null,
  val forceShow: Boolean = false,
  val boundWindow: WindowEntity? = null,
  val unmaximizeEditor: Boolean = false,
)

/** Collects the action context of what is focused: data put by the focused view and its window. */
class ActionContextCollector(private val data: () -> Map<DataKey<*>, Any?> = { emptyMap() }) {
  val extra = mutableMapOf<DataKey<*>, Any?>()

  /** The context; strict collection fails when there is nothing to collect from. */
  fun collectActionContext(strict: Boolean = false): ActionContext {
    val all = data() + extra
    check(!strict || all.isNotEmpty()) { "nothing is focused" }
    return ActionContext(all)
  }
}

/** Something a panel shows: a tab, focused or not. */
interface LayoutEntity : Entity {
  fun isFocused(): Boolean
}

/** The tab of a view in a tab group. */
data class TabEntity(override val eid: EID) : LayoutEntity {
  companion object : EntityType<TabEntity>(TabEntity::class, ::TabEntity) {
    val viewAttr = requiredRef<ViewEntity<*>>("view", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val tabGroupAttr = optionalRef<TabGroupEntity>("tabGroup", RefFlags.CASCADE_DELETE_BY)
  }

  val view: ViewEntity<*> by viewAttr
  val tabGroup: TabGroupEntity? by tabGroupAttr

  override fun isFocused(): Boolean = Views.shown.lastOrNull() == view
}

fun TabEntity.displayName(): String = view.displayName()

/** A group of tabs in a window. */
data class TabGroupEntity(override val eid: EID) : Entity {
  companion object : EntityType<TabGroupEntity>(TabGroupEntity::class, ::TabGroupEntity) {
    val windowAttr = requiredRef<WindowEntity>("window", RefFlags.CASCADE_DELETE_BY)
  }

  val window: WindowEntity by windowAttr
  val tabs: List<TabEntity> get() = com.jetbrains.rhizomedb.entities(TabEntity.tabGroupAttr, this).sortedBy { it.eid }

  /** The tab shown last. */
  val active: LayoutEntity? get() = tabs.maxByOrNull { Views.shown.lastIndexOf(it.view) }
}

enum class WindowPanel { Main, Left, Right, Bottom }

/** A panel of a window: visible when it shows something. */
class SplitPanelEntity(val panel: WindowPanel, private val tabGroup: TabGroupEntity?) {
  val visible: Boolean get() = tabGroup?.tabs?.isNotEmpty() == true
  val active: TabGroupState get() = TabGroupState(tabGroup?.active)
  val focusedChild: SplitPanelEntity? get() = this.takeIf { visible }
  val actionCollector: ActionContextCollector? get() = tabGroup?.window?.actionContextCollector
}

data class TabGroupState(val active: LayoutEntity?)

class MainPanelEntity(val splits: List<SplitPanelEntity>)

/** The layout of a window's panels. */
open class WindowRootLayoutEntity(val window: WindowEntity) {
  fun allPanels(): List<SplitPanelEntity> = listOf(mainTabGroup().let { SplitPanelEntity(WindowPanel.Main, it) }) +
    listOf(WindowPanel.Left, WindowPanel.Right, WindowPanel.Bottom).map { SplitPanelEntity(it, null) }

  internal fun mainTabGroup(): TabGroupEntity =
    TabGroupEntity.all().firstOrNull { it.window == window } ?: changeBlocking { new(TabGroupEntity) { it[TabGroupEntity.windowAttr] = window } }

  /** The context of the window's actions: what its last shown view offers. */
  fun collectAvailableActionContext(): ActionContext? = window.actionContextCollector.collectActionContext()
}

class FleetWindowLayoutEntity(window: WindowEntity) : WindowRootLayoutEntity(window) {
  val mainPanel: MainPanelEntity get() = MainPanelEntity(allPanels().filter { it.panel == WindowPanel.Main })
  val leftPanel: SplitPanelEntity get() = allPanels().single { it.panel == WindowPanel.Left }
  val rightPanel: SplitPanelEntity get() = allPanels().single { it.panel == WindowPanel.Right }
  val bottomPanel: SplitPanelEntity get() = allPanels().single { it.panel == WindowPanel.Bottom }
}

fun WindowEntity.layout(): WindowRootLayoutEntity = FleetWindowLayoutEntity(this)

fun lastFocusedWindowLayoutOrNull(): WindowRootLayoutEntity? = WindowEntity.all().lastOrNull()?.layout()

/** The tab that shows the view. */
fun ViewEntity<*>.tab(): TabEntity? = com.jetbrains.rhizomedb.entity(TabEntity.viewAttr, this)

@JvmName("tabOf")
fun tab(view: ViewEntity<*>): TabEntity? = view.tab()

fun TabEntity.window(): WindowEntity? = tabGroup?.window

/** The window the view is shown in. */
@JvmName("windowOfView")
fun ViewEntity<*>.window(): WindowEntity? = tab()?.window()

@JvmName("windowOfViewIn")
fun window(view: ViewEntity<*>): WindowEntity? = view.window()

fun windowLayout(tab: TabEntity): WindowRootLayoutEntity? = tab.window()?.layout()

@JvmName("windowLayoutOf")
fun TabEntity.windowLayout(): WindowRootLayoutEntity? = windowLayout(this)

fun isInPanel(tabGroup: TabGroupEntity, panel: WindowPanel): Boolean = panel == WindowPanel.Main

/** Shows the view as [opts] ask: in their window, or the last focused one. */
fun ChangeScope.show(view: ViewEntity<*>, opts: ShowOpts) =
  show(view, opts.window ?: opts.targetWindow ?: opts.windowEntity ?: opts.targetTabGroup?.window ?: lastFocusedWindow())

/** Shows the view in a tab of the window's main panel. */
fun ChangeScope.show(view: ViewEntity<*>, window: WindowEntity) {
  val group = TabGroupEntity.all().firstOrNull { it.window == window } ?: new(TabGroupEntity) { it[TabGroupEntity.windowAttr] = window }
  val tab = view.tab() ?: new(TabEntity) { it[TabEntity.viewAttr] = view }
  tab[TabEntity.tabGroupAttr] = group
  Views.shown.remove(view)
  Views.shown += view
}

/** The view of the type shown last; null when none is. */
@Suppress("UNCHECKED_CAST")
fun <L> lastFocusedView(type: ViewTypeId<L>): ViewEntity<L>? =
  Views.shown.lastOrNull { Db.exists(it.eid) && it.type == type } as ViewEntity<L>?

fun <L> lastShownView(type: ViewTypeId<L>): ViewEntity<L>? = lastFocusedView(type)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val TabEntity.tabGroup: TabGroupEntity? get() = this.tabGroup
