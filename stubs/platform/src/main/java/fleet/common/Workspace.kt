// Stand-in for the host's current workspace: the folder the first workspace root opens.
package fleet.common

import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity

data class CurrentWorkspace(val root: FileAddress)

fun currentWorkspace(): CurrentWorkspace? = SharedWorkspaceRootEntity.all().firstOrNull()?.let { CurrentWorkspace(it.dirAddress) }
