/*
 * A serializable kind of line patch for a code snippet, either a removal or an unknown kind.
 */
package fleet.ai.frontend.api.internal

import kotlinx.serialization.Serializable

@Serializable enum class CodeSnippetLinePatchType {
  REMOVE, UNKNOWN
}
