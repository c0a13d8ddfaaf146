// Stand-in for the host's workspace names.
package fleet.frontend.ui.workspaces

import fleet.common.CurrentWorkspace

/** The workspace's folder name. */
fun CurrentWorkspace.readableName(): String = root.path.name
