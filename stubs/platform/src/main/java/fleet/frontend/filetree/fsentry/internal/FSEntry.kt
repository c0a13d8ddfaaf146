// Stand-in for the host's file system entries of the workspace tree, read from the local file system.
package fleet.frontend.filetree.fsentry.internal

import fleet.api.FileAddress
import fleet.api.localPath
import fleet.api.name
import fleet.api.toFileAddress
import java.nio.file.Files
import kotlin.io.path.isDirectory

open class FSEntry(val address: FileAddress) {
  val name: String get() = address.name
  override fun equals(other: Any?): Boolean = other is FSEntry && other.address == address
  override fun hashCode(): Int = address.hashCode()
  override fun toString(): String = address.toString()
}

class FSDirectory(address: FileAddress) : FSEntry(address) {
  /** Directories first, then files, each by name. */
  fun children(): List<FSEntry> = Files.list(address.localPath()).use { paths ->
    paths.sorted().toList().map { if (it.isDirectory()) FSDirectory(it.toFileAddress()) else FSEntry(it.toFileAddress()) }
  }.sortedWith(compareBy({ it !is FSDirectory }, { it.name }))
}

fun FileAddress.fsEntry(): FSEntry = if (localPath().isDirectory()) FSDirectory(this) else FSEntry(this)
