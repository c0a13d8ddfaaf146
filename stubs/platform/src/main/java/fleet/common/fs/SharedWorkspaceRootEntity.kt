// Stand-in for the host's workspace roots: the folders the workspace is opened on.
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.relativePath
import fleet.kernel.DurableEntityType

data class SharedWorkspaceRootEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val dirAddressAttr = requiredValue("dirAddress", FileAddress.serializer())
  }

  val dirAddress: FileAddress by dirAddressAttr
}

/** A path below a workspace root. */
data class RelativePath(val root: FileAddress, val relative: List<String>) {
  fun joinToString(withRoot: Boolean = false): String =
    (if (withRoot) listOf(root.path.name) + relative else relative).joinToString(root.getSeparator())
}

@JvmName("separatorOf")
fun FileAddress.getSeparator(): String = path.separator

val FileAddress.separator: String get() = path.separator

/** The root's folder name. */
fun SharedWorkspaceRootEntity.name(): String = dirAddress.path.name

/** The file's path below the workspace root it is in; null outside the workspace. */
fun relativePath(file: FileAddress, withinWorkspace: Boolean = true): RelativePath? =
  SharedWorkspaceRootEntity.all().firstNotNullOfOrNull { root -> file.relativePath(root.dirAddress)?.let { RelativePath(root.dirAddress, it) } }
