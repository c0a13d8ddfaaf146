// Stand-in for the host's file addresses and file system API: a path on a host; the local host is this machine's file system.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isDirectory
import kotlin.io.path.name

@Serializable
@JvmInline
value class HostId(val uid: UID) {
  companion object {
    val LOCAL = HostId(UID("local"))
  }
}

enum class OS { Unix, Windows }

@Serializable
sealed class Root {
  @Serializable
  data object Unix : Root() {
    override fun toString(): String = "/"
  }

  @Serializable
  data class Windows(val drive: String) : Root() {
    override fun toString(): String = drive
  }
}

/** A path as its root and name components. */
@Serializable
data class ProtocolPath(val root: Root, val components: List<String>) : List<String> by components {
  val separator: String get() = if (root is Root.Windows) "\\" else "/"
  val name: String get() = components.lastOrNull() ?: root.toString()

  fun resolveChild(child: String): ProtocolPath = copy(components = components + child.split('/', '\\').filter { it.isNotEmpty() && it != "." })

  fun absolutePathString(): String = root.toString() + components.joinToString(separator)

  /** The path as the operating system writes it. */
  fun joinToString(): String = absolutePathString()

  fun startsWith(prefix: ProtocolPath): Boolean = root == prefix.root && components.take(prefix.components.size) == prefix.components

  override fun toString(): String = absolutePathString()

  companion object {
    fun of(path: String, os: OS = OS.Unix): ProtocolPath = parsePath(os, path).getOrThrow()

    /** An absolute path of the given system; a relative one fails. */
    fun parsePath(os: OS, path: String): Result<ProtocolPath> = runCatching {
      when {
        os == OS.Windows && Regex("^[A-Za-z]:[\\\\/].*").matches(path) ->
          ProtocolPath(Root.Windows(path.take(2)), path.drop(3).split('/', '\\').filter { it.isNotEmpty() })
        path.startsWith("/") -> ProtocolPath(Root.Unix, path.split('/').filter { it.isNotEmpty() })
        else -> throw IllegalArgumentException("not an absolute path: '$path'")
      }
    }
  }
}

/** What navigation can show: a file, a place in it, or a directory. */
sealed interface Location

sealed interface FileDescriptor : Location {
  data class Address(val fileAddress: FileAddress) : FileDescriptor
}

data class SourcePosition(val file: FileAddress, val offset: Long) : Location

data class SourceRange(val file: FileAddress, val range: LongRange) : Location

data class Directory(val fileAddress: FileAddress) : Location

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  val name: String get() = path.name

  override fun toString(): String = path.toString()

  companion object {
    val INVALID = FileAddress(HostId(UID("invalid")), ProtocolPath(Root.Unix, emptyList()))
  }
}

val FileAddress.name: String get() = path.name

@JvmName("nameOf")
fun FileAddress.getName(): String = path.name

@JvmName("nameOfFile")
fun getName(file: FileAddress): String = file.getName()

val FileAddress.nameWithoutExtension: String get() = name.substringBeforeLast('.')

fun FileAddress.child(name: String): FileAddress = resolveChild(name)

fun FileAddress.resolveChild(child: String): FileAddress = copy(path = path.resolveChild(child))

fun FileAddress.startsWith(prefix: FileAddress): Boolean = hostId == prefix.hostId && path.startsWith(prefix.path)

/** The components of this address below [root]; null when it is not under it. */
fun FileAddress.relativePath(root: FileAddress): List<String>? =
  if (startsWith(root)) path.components.drop(root.path.components.size) else null

/** The first of [roots] that holds this address, with the components below it. */
fun FileAddress.relativePath(roots: List<FileAddress>): Pair<FileAddress, List<String>>? =
  roots.firstNotNullOfOrNull { root -> relativePath(root)?.let { root to it } }

/** The local file a local address stands for. */
fun FileAddress.localPath(): Path = Paths.get(path.absolutePathString())

fun ProtocolPath.localPath(): Path = Paths.get(absolutePathString())

fun Path.toFileAddress(): FileAddress = FileAddress(HostId.LOCAL, ProtocolPath.of(toAbsolutePath().normalize().toString()))

/** A file system of a host; here every host's is this machine's. */
interface FsApi {
  val os: OS get() = OS.Unix

  fun exists(path: ProtocolPath): Boolean = Files.exists(path.localPath())

  fun isDirectory(path: ProtocolPath): Boolean = path.localPath().isDirectory()

  /** Creates the empty file, and the folders above it. */
  fun createFile(path: ProtocolPath): Result<Unit> = runCatching {
    path.localPath().parent?.let { Files.createDirectories(it) }
    if (!Files.exists(path.localPath())) Files.createFile(path.localPath())
    Unit
  }

  fun readFile(path: ProtocolPath): Result<ByteArray> = runCatching { Files.readAllBytes(path.localPath()) }

  fun writeFile(path: ProtocolPath, content: ByteArray): Result<Unit> = runCatching {
    path.localPath().parent?.let { Files.createDirectories(it) }
    Files.write(path.localPath(), content)
    Unit
  }

  /** The entries of a directory, sorted by name; those whose names start with a dot only when [includeHidden]. */
  fun listDirectory(path: ProtocolPath, includeHidden: Boolean = true): Result<List<FileEntry>> = runCatching {
    Files.list(path.localPath()).use { it.toList() }.filter { includeHidden || !it.name.startsWith(".") }
      .sorted().map { FileEntry(it.name, it.toFileAddress().path, it.isDirectory()) }
  }
}

data class FileEntry(val name: String, val path: ProtocolPath, val isDirectory: Boolean)

fun <T> Result<T>.errorOrNull(): Throwable? = exceptionOrNull()

// The file system calls as free functions, for callers that import them.
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun FsApi.exists(path: ProtocolPath): Boolean = exists(path)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun FsApi.isDirectory(path: ProtocolPath): Boolean = isDirectory(path)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun FsApi.readFile(path: ProtocolPath): Result<ByteArray> = readFile(path)

@JvmName("readFileOf")
fun readFile(fs: FsApi, path: ProtocolPath): Result<ByteArray> = fs.readFile(path)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun FsApi.writeFile(path: ProtocolPath, content: ByteArray): Result<Unit> = writeFile(path, content)

fun FsApi.writeFile(path: ProtocolPath, content: String): Result<Unit> = writeFile(path, content.toByteArray())

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun FsApi.listDirectory(path: ProtocolPath, includeHidden: Boolean = true): Result<List<FileEntry>> = listDirectory(path, includeHidden)

@Serializable
data class WorkspaceId(val uid: fleet.util.UID) {
  companion object {
    fun fromString(s: String): WorkspaceId = WorkspaceId(fleet.util.UID(s))
  }
}

/** The start and end of a location's range; null for a location with no range. */
fun navigationRangeOptional(location: Location): Pair<Long, Long>? = when (location) {
  is SourceRange -> location.range.first to location.range.last + 1
  is SourcePosition -> location.offset to location.offset
  else -> null
}
