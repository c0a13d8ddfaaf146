// Stand-in for the host's file addresses: a path on a host; the local host is this machine's file system.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class HostId(val id: String) {
  companion object {
    val LOCAL = HostId("local")
  }
}

@Serializable
@JvmInline
value class ProtocolPath(val path: String)

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  override fun toString(): String = path.path
}
