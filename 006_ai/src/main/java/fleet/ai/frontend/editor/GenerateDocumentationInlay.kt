/*
 * A singleton inlay bound after its range; a constant hash and a type-only equality check make
 * every reference compare equal.
 */
package fleet.ai.frontend.editor

import andel.lines.Inlay

object GenerateDocumentationInlay : Inlay {
  override fun getBinding(): Inlay.Binding = Inlay.Binding.AfterRange

  override fun toString(): String {
    return "GenerateDocumentationInlay"
  }

  override fun hashCode(): Int {
    return 833177445
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GenerateDocumentationInlay) return false

    return true
  }
}
