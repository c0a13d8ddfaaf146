/*
 * Wraps the description extension as a function value that yields a CharSequence for each
 * workspace info entity.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.api.workspace.description

internal typealias WorkspaceInfoDescription = (WorkspaceInfoEntity) -> CharSequence

internal val workspaceInfoDescription: WorkspaceInfoDescription = { it ->
  it.description()
}
