/*
 * Holds a serializable map from snippet line index to patch type, with iteration and lookups by
 * line.
 */
package fleet.ai.frontend.api.internal

import kotlinx.serialization.Serializable

@Serializable
data class CodeSnippetLinePatches(private val value: Map<Int, CodeSnippetLinePatchType> = emptyMap()) {

  fun forEach(block: (Int, CodeSnippetLinePatchType) -> Unit) {
    value.forEach { key, value -> block(key, value) }
  }

  operator fun get(line: Int): CodeSnippetLinePatchType? {
    return value[line]
  }

  /**
   * Unlike get, this never returns null: absent lines and any type other than REMOVE both come
   * back as UNKNOWN.
   */
  fun getType(line: Int): CodeSnippetLinePatchType {
    return when (value[line]) {
      CodeSnippetLinePatchType.REMOVE -> CodeSnippetLinePatchType.REMOVE
      else -> CodeSnippetLinePatchType.UNKNOWN
    }
  }
}
