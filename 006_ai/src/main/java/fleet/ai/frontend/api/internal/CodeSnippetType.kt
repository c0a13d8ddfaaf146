/*
 * Serializable snippet kind; patch fences select an entry by its exact name.
 */
package fleet.ai.frontend.api.internal

import kotlinx.serialization.Serializable

@Serializable
enum class CodeSnippetType {
  Full,

  Patch,

  Example,
}
