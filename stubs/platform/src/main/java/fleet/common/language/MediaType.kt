// Stand-in for the host's media type detection by file name.
package fleet.common.language

import fleet.api.FileAddress

@kotlinx.serialization.Serializable
data class MediaType(val mainType: String, val subType: String)

/** Media types that plug-ins give to files of a name. */
object MediaTypesByFileName {
  val byName = java.util.concurrent.ConcurrentHashMap<String, MediaType>()
}

fun fleet.kernel.plugins.ContributionScope.mediaTypeByFileName(fileName: String, type: MediaType) {
  MediaTypesByFileName.byName[fileName] = type
  register("media type", "$fileName: ${type.mainType}/${type.subType}", type)
}

fun detectMediaType(file: FileAddress): List<MediaType> = MediaTypesByFileName.byName[file.path.lastOrNull()]?.let { listOf(it) } ?: when (file.path.lastOrNull()?.substringAfterLast('.', "")?.lowercase()) {
  "svg" -> listOf(MediaType("image", "svg"))
  "rs" -> listOf(MediaType("text", "rust"))
  "toml" -> listOf(MediaType("text", "toml"))
  "png" -> listOf(MediaType("image", "png"))
  "kt", "java", "txt", "md" -> listOf(MediaType("text", "plain"))
  else -> emptyList()
}

/** The language of a file, by its extension; "text" when none is known. */
fun detectLanguage(file: FileAddress): String = when (file.path.lastOrNull()?.substringAfterLast('.', "")?.lowercase()) {
  "kt", "kts" -> "kotlin"
  "java" -> "java"
  "rs" -> "rust"
  "md" -> "markdown"
  else -> "text"
}
