/*
 * Resolves the filesystem on the host of the shared workspace root. It returns null when no root
 * or host is found.
 */
package fleet.ai.frontend.functions

import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem

internal val fileSystem: Filesystem? get() {
  return SharedWorkspaceRootEntity.singleOrNull()?.dirAddress?.hostId?.let { Filesystem.lookup(it) }
}
