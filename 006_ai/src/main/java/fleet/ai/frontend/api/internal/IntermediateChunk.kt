package fleet.ai.frontend.api.internal

import fleet.api.FileAddress
import fleet.util.UID

sealed interface IntermediateChunk {
  data class MarkdownText(val content: String) : IntermediateChunk
  /**
   * Location, type and documentVersion may be null; linePatches is never null but may be empty.
   */
  data class CodeSnippet(
    val content: String,
    val language: String?,
    val identity: Int,
    val location: FileAddress?,
    val type: CodeSnippetType?,
    val documentVersion: UID?,
    val linePatches: CodeSnippetLinePatches,
  ) : IntermediateChunk
}
