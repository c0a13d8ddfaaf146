// Stand-in for the host's windows: a window entity holds the file it shows.
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress

data class WindowEntity(override val eid: EID) : Entity {
  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {
    val openedFileAttr = optionalTransient<FileAddress>("openedFile")
  }

  val openedFile: FileAddress? by openedFileAttr

  /** The action context of the window: the window, its window manager, and what the view shown last puts into it. */
  val actionContextCollector: fleet.frontend.layout.ActionContextCollector
    get() = fleet.frontend.layout.ActionContextCollector {
      val view = fleet.frontend.navigation.Views.shown.lastOrNull()
      val focusData = fleet.compose.foundation.FocusDataContext().also { context -> view?.actionContextBuilder?.invoke(context) }
      mapOf(fleet.frontend.actions.FleetDataKeys.window to this, elnovia.model.CommonDataKeys.windowManagerActionDataKey to elnovia.windowManagement.extensions.windowManager()) + focusData.data
    }
}

val localWindowEntity = staticCompositionLocalOf<WindowEntity?> { null }

/** A kind of data that can be dropped. */
class DndKey<T>(val name: String)

/** What was dropped: its data by kind. */
class DndData(private val values: Map<DndKey<*>, Any?>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DndKey<T>): T? = values[key] as T?
}

/** Dropped files. */
val DndFileAddressesKey = DndKey<List<FileAddress>>("fileAddresses")
