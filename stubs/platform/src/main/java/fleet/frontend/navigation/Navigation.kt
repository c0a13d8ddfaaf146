// Stand-in for the host's views and navigation: file navigation dispatchers pick a view type for a file,
// a view type builds views, and a view entity holds what its view offers.
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import elnovia.ElnoviaContext
import fleet.api.FileAddress
import fleet.compose.foundation.FocusDataContext
import fleet.frontend.icons.IconKey
import fleet.frontend.layout.ViewHeaderState
import fleet.frontend.layout.show
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class EditorLocation(val file: FileAddress, val caretOffset: Long = 0) {
  companion object {
    fun fromNavigationParameters(parameters: NavigationParameters): EditorLocation? = parameters.fileAddress?.let { EditorLocation(it) }
  }
}

class NavigationParameters(val fileAddress: FileAddress?)

class FileNavigationData(val isDirectory: Boolean)

interface Navigation {
  suspend fun CoroutineScope.navigate()
}

enum class ViewClosingResult { Closed, Cancelled }

class ViewClosingPolicy(val canBeAutomaticallyClosed: () -> Boolean = { true }, val closeFn: suspend () -> ViewClosingResult = { ViewClosingResult.Closed })

class ViewClosingPolicyBuilder {
  internal var canClose: () -> Boolean = { true }
  internal var onClose: suspend () -> ViewClosingResult = { ViewClosingResult.Closed }

  fun canBeAutomaticallyClosed(f: () -> Boolean) {
    canClose = f
  }

  fun onClose(f: suspend () -> ViewClosingResult) {
    onClose = f
  }
}

class ClosingPolicyDescriptor(val provider: () -> ViewClosingPolicy)

class ViewHeaderBuilder {
  var displayName: String = ""
  var icon: IconKey? = null
  internal var renderer: ((ElnoviaContext, ViewHeaderState, Boolean, ViewClosingPolicy) -> Unit)? = null

  fun renderer(f: (ElnoviaContext, ViewHeaderState, Boolean, ViewClosingPolicy) -> Unit) {
    renderer = f
  }
}

class ViewStatusBarBuilder {
  internal var renderer: ((ElnoviaContext) -> Unit)? = null

  fun renderer(f: (ElnoviaContext) -> Unit) {
    renderer = f
  }
}

data class RenderOptions(val focused: Boolean = true)

class NavigatorFactory<L>(val f: (L) -> Navigation?)

/** What a view offers, set by the view type that builds it. */
class View<L>(val owner: Entity, init: View<L>.() -> Unit) {
  var navigation: (L) -> Navigation? = { null }
  var actionContextBuilder: ((FocusDataContext) -> Unit)? = null
  var stateGetter: () -> L? = { null }
  var persistentStateGetter: () -> L? = { null }
  val closingPolicy = ViewClosingPolicyBuilder()
  val statusBar = ViewStatusBarBuilder()
  val header = ViewHeaderBuilder()
  var renderer: ((ElnoviaContext, RenderOptions) -> Unit)? = null

  init {
    init()
  }

  fun navigationSupport(f: (L) -> Navigation?) {
    navigation = f
  }

  fun actionContext(f: (FocusDataContext) -> Unit) {
    actionContextBuilder = f
  }

  fun currentLocation(f: () -> L) {
    stateGetter = f
  }

  fun persistentLocation(f: () -> L?) {
    persistentStateGetter = f
  }

  fun closingPolicy(f: (ViewClosingPolicyBuilder) -> Unit) = f(closingPolicy)

  fun statusBar(f: (ViewStatusBarBuilder) -> Unit) = f(statusBar)

  fun header(f: (ViewHeaderBuilder) -> Unit) = f(header)

  fun Renderer(f: (ElnoviaContext, RenderOptions) -> Unit) {
    renderer = f
  }
}

data class ViewEntity<L>(override val eid: EID) : Entity {
  companion object : EntityType<ViewEntity<*>>(ViewEntity::class, { ViewEntity<Any?>(it) }) {
    val viewAttr = requiredTransient<View<*>>("view")
    val typeAttr = requiredTransient<ViewTypeId<*>>("type")
    val userEntityAttr = optionalRef<Entity>("userEntity")
  }

  /** The entity the view shows, such as a tab or an editor layout. */
  val userEntity: Entity? get() = com.jetbrains.rhizomedb.Db.value(eid, userEntityAttr) as Entity?

  @Suppress("UNCHECKED_CAST")
  val view: View<L> get() = com.jetbrains.rhizomedb.Db.value(eid, viewAttr) as View<L>
  val type: ViewTypeId<*> by typeAttr
  val actionContextBuilder: ((FocusDataContext) -> Unit)? get() = view.actionContextBuilder
  val closingPolicyDescriptor get() = ClosingPolicyDescriptor { ViewClosingPolicy(view.closingPolicy.canClose, view.closingPolicy.onClose) }
  val navigatorFactory get() = NavigatorFactory(view.navigation)

  @Suppress("UNCHECKED_CAST")
  fun stateGetter(): L = view.stateGetter() as L
  fun persistentStateGetter(): L? = view.persistentStateGetter()
}

fun ViewEntity<*>.displayName(): String = view.header.displayName

fun ViewEntity<*>.icon(): IconKey? = view.header.icon

class ViewTypeBuilder<L>(val id: ViewTypeId<L>) {
  internal var factory: (suspend ViewTypeBuilder<L>.(ViewEntity<EditorLocation>, L) -> View<L>)? = null

  /** Views of this type wrap the editor view of the same file. */
  fun view(factory: suspend ViewTypeBuilder<L>.(ViewEntity<EditorLocation>, L) -> View<L>) {
    this.factory = factory
  }
}

/** Every registered view type and file navigation dispatcher. */
object Views {
  val types = mutableMapOf<String, ViewTypeBuilder<*>>()
  /** View types that build a view from a location alone. */
  val locationTypes = mutableMapOf<String, suspend (Any?) -> ViewEntity<*>>(
    fleet.navigation.frontend.api.terminalViewTypeId.id to { fleet.frontend.run.impl.terminal.openTerminal(it as fleet.navigation.frontend.api.TerminalLocation) })
  /** The views shown, last shown last. */
  val shown: MutableList<ViewEntity<*>> = java.util.concurrent.CopyOnWriteArrayList()
  val dispatchers = mutableListOf<Pair<Int, suspend (NavigationParameters, FileNavigationData) -> ViewLocation<*>?>>()

  /** The location the dispatchers offer for a file: the one of highest priority that answers. */
  suspend fun locationFor(file: FileAddress, isDirectory: Boolean): ViewLocation<*>? =
    dispatchers.sortedByDescending { it.first }.firstNotNullOfOrNull { it.second(NavigationParameters(file), FileNavigationData(isDirectory)) }

  /** Opens a view at the location; a view of another type than the editor wraps the file's editor view. */
  @Suppress("UNCHECKED_CAST")
  suspend fun <L> open(location: ViewLocation<L>, editorView: ViewEntity<EditorLocation>): ViewEntity<L> {
    val builder = types[location.viewTypeId.id] as ViewTypeBuilder<L>? ?: error("no view type ${location.viewTypeId.id}")
    val view = builder.factory!!.invoke(builder, editorView, location.location)
    return change {
      new(ViewEntity) {
        it[ViewEntity.viewAttr] = view
        it[ViewEntity.typeAttr] = location.viewTypeId
      } as ViewEntity<L>
    }
  }
}

fun ContributionScope.fileNavigationDispatcher(priority: Int, dispatcher: suspend (NavigationParameters, FileNavigationData) -> ViewLocation<*>?) {
  Views.dispatchers += priority to dispatcher
  register("file navigation dispatcher", "priority $priority", dispatcher)
}

fun <L> ContributionScope.viewType(id: ViewTypeId<L>, serializer: KSerializer<L>, body: ViewTypeBuilder<L>.() -> Unit) {
  Views.types[id.id] = ViewTypeBuilder(id).apply(body)
  register("view type", id.id, id)
}

/** What a recent navigation went to: an open document or a file. */
sealed interface RecentNavigationKey {
  data class Document(val documentId: fleet.util.UID) : RecentNavigationKey
  data class Address(val fileAddress: FileAddress) : RecentNavigationKey
}

data class RecentNavigation(val key: RecentNavigationKey, val timestamp: Long)

/** The user's navigations, oldest first; the host adds one for each file it shows. */
val recentNavigations: MutableList<RecentNavigation> = java.util.concurrent.CopyOnWriteArrayList()

suspend fun <T> openTextDocument(fileAddress: FileAddress, body: suspend (fleet.common.document.DocumentEntity) -> T): T =
  fleet.common.document.openTextDocument(fileAddress, body)

@JvmName("openTextDocumentOf")
suspend fun <T> FileAddress.openTextDocument(body: suspend (fleet.common.document.DocumentEntity) -> T): T =
  fleet.common.document.openTextDocument(this, body)

/** Where a file view shows a file: the file and, when given, caret positions. */
sealed interface NavigationCaretPosition {
  data class LineColumn(val line: Long, val column: Long = 0) : NavigationCaretPosition
}

data class FileViewLocation(val location: fleet.api.Location, val positions: List<NavigationCaretPosition>? = null)

fun navigationLocation(descriptor: fleet.api.FileDescriptor): fleet.api.Location = descriptor

val fileViewId = ViewTypeId<FileViewLocation>("file")

/** Shows the location in a view of the type; null when no view type of that id is registered. */
suspend fun <L> navigate(viewType: ViewTypeId<L>, location: L, opts: fleet.frontend.layout.ShowOpts = fleet.frontend.layout.ShowOpts()): ViewEntity<L>? {
  @Suppress("UNCHECKED_CAST")
  val view = when {
    location is FileViewLocation && location.location is fleet.api.FileDescriptor.Address -> {
      val file = (location.location as fleet.api.FileDescriptor.Address).fileAddress
      recentNavigations += RecentNavigation(RecentNavigationKey.Address(file), System.currentTimeMillis())
      fleet.frontend.editor.openEditorView(file, fleet.common.language.detectLanguage(file))
    }
    else -> Views.locationTypes[viewType.id]?.invoke(location)
  } as ViewEntity<L>? ?: return null
  val window = opts.window ?: opts.targetWindow ?: opts.windowEntity ?: opts.targetTabGroup?.window ?: fleet.frontend.layout.lastFocusedWindow()
  change { show(view, window) }
  return view
}

/** Shows the file of the location in an editor; nothing for a location without a file. */
suspend fun navigate(location: fleet.api.Location?, showOpts: fleet.frontend.layout.ShowOpts = fleet.frontend.layout.ShowOpts()): ViewEntity<*>? {
  val file = when (location) {
    is fleet.api.FileDescriptor.Address -> location.fileAddress
    is fleet.api.SourcePosition -> location.file
    is fleet.api.SourceRange -> location.file
    else -> return null
  }
  return navigate(fileViewId, FileViewLocation(fleet.api.FileDescriptor.Address(file)), showOpts)
}

@JvmName("navigateTo")
suspend fun <L> ViewTypeId<L>.navigate(location: L, opts: fleet.frontend.layout.ShowOpts = fleet.frontend.layout.ShowOpts()): ViewEntity<L>? =
  navigate(this, location, opts)

/** Registers a view type whose views are built from a location alone. */
@Suppress("UNCHECKED_CAST")
fun <L> ContributionScope.locationViewType(id: ViewTypeId<L>, factory: suspend (L) -> ViewEntity<L>) {
  Views.locationTypes[id.id] = { location -> factory(location as L) }
  register("view type", id.id, id)
}

/** A view of the type that shows [userEntity] under [displayName], drawn by [render]. */
@Suppress("UNCHECKED_CAST")
fun <L> com.jetbrains.rhizomedb.ChangeScope.newViewEntity(type: ViewTypeId<L>, userEntity: Entity, displayName: String, render: @androidx.compose.runtime.Composable ElnoviaContext.() -> Unit): ViewEntity<L> {
  val view = View<L>(userEntity) {
    header.displayName = displayName
    Renderer { context, _ -> context.emit(render) }
  }
  return new(ViewEntity) {
    it[ViewEntity.viewAttr] = view
    it[ViewEntity.typeAttr] = type
    it[ViewEntity.userEntityAttr] = userEntity
  } as ViewEntity<L>
}

/** Shows the file in an editor. */
@JvmName("navigateToFile")
suspend fun navigate(file: FileAddress, opts: fleet.frontend.layout.ShowOpts = fleet.frontend.layout.ShowOpts()): ViewEntity<*>? =
  navigate(fileViewId, FileViewLocation(fleet.api.FileDescriptor.Address(file)), opts)

/** The type of the editor views of files. */
val editorViewTypeId = ViewTypeId<EditorLocation>("editor")

/** Where the settings view opens: a setting by its key, at a location of the settings. */
sealed interface SettingsNavigationTarget {
  data class LocationAndSettingsKey(val queryId: String, val settingsLocation: fleet.common.settings.SettingsLocation) : SettingsNavigationTarget
}

val settingsViewType = ViewTypeId<SettingsNavigationTarget>("settings")

/** Opens the settings at [route]; null while no settings view type is registered. */
suspend fun navigate(viewType: ViewTypeId<SettingsNavigationTarget>, route: SettingsNavigationTarget, opts: fleet.frontend.layout.ShowOpts): ViewEntity<SettingsNavigationTarget>? =
  navigate(viewType, location = route, opts = opts)
