// Stand-in for the host's media type detection by file name.
package fleet.common.language

import fleet.api.FileAddress

data class MediaType(val mainType: String, val subType: String)

fun detectMediaType(file: FileAddress): List<MediaType> = when (file.path.lastOrNull()?.substringAfterLast('.', "")?.lowercase()) {
  "svg" -> listOf(MediaType("image", "svg"))
  "png" -> listOf(MediaType("image", "png"))
  "kt", "java", "txt", "md" -> listOf(MediaType("text", "plain"))
  else -> emptyList()
}
