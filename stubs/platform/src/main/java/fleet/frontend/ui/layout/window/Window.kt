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
}

val localWindowEntity = staticCompositionLocalOf<WindowEntity?> { null }
