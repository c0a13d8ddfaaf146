/*
 * Action ids for declining or confirming generated documentation.
 */
package fleet.ai.frontend.editor

import elnovia.model.ActionId

private enum class GenerateDocumentationActionIds(id: String) {
  Decline("generate-documentation/decline"),
  Confirm("generate-documentation/confirm");

  val id = ActionId(id)
}
