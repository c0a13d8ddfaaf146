// Stand-in for the host's file addresses: a path on a host; the local host is this machine's file system.
package fleet.api

import kotlinx.serialization.Serializable
import java.nio.file.Path
import java.nio.file.Paths

@Serializable
@JvmInline
value class HostId(val id: String) {
  companion object {
    val LOCAL = HostId("local")
  }
}

/** A path as its root and name components. */
@Serializable
data class ProtocolPath(val root: String, val components: List<String>) : List<String> by components {
  val separator: String get() = "/"
  val name: String get() = components.lastOrNull() ?: root

  fun resolveChild(child: String): ProtocolPath = copy(components = components + child.split('/').filter { it.isNotEmpty() })

  fun absolutePathString(): String = root + components.joinToString(separator)

  override fun toString(): String = absolutePathString()

  companion object {
    fun of(path: String): ProtocolPath = ProtocolPath("/", path.split('/').filter { it.isNotEmpty() })
  }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  override fun toString(): String = path.toString()
}

val FileAddress.name: String get() = path.name

/** The local file a local address stands for. */
fun FileAddress.localPath(): Path = Paths.get(path.absolutePathString())

fun Path.toFileAddress(): FileAddress = FileAddress(HostId.LOCAL, ProtocolPath.of(toAbsolutePath().normalize().toString()))

@Serializable
data class WorkspaceId(val uid: fleet.util.UID) {
  companion object {
    fun fromString(s: String): WorkspaceId = WorkspaceId(fleet.util.UID(s))
  }
}
