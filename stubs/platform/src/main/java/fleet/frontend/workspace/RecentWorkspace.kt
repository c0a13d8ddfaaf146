// Stand-in for the host's recent workspaces; this host keeps none between runs.
package fleet.frontend.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.kernel.DurableEntityType

data class RecentWorkspace(override val eid: EID) : Entity {
  companion object : DurableEntityType<RecentWorkspace>(RecentWorkspace::class, ::RecentWorkspace) {
    val folderAttr = requiredTransient<FileAddress>("folder")
    val loadedDateAttr = optionalTransient<Long>("loadedDate")
    val hiddenFromSystemDockAttr = optionalTransient<Boolean>("hiddenFromSystemDock")
  }

  val folder: FileAddress by folderAttr
  val loadedDate: Long? by loadedDateAttr
  val hiddenFromSystemDock: Boolean get() = com.jetbrains.rhizomedb.Db.value(eid, hiddenFromSystemDockAttr) as Boolean? ?: false
}

fun RecentWorkspace.getDisplayName(): String = folder.path.name

fun RecentWorkspace.shortPath(): String = folder.path.absolutePathString().replace(System.getProperty("user.home"), "~")
