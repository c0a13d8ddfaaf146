/*
 * Lists the kinds of context the retrieval tool can fetch. Each entry carries the ellipsised
 * progress label shown while it runs and the usage text handed to the model as a prompt rule.
 */
package fleet.ai.frontend.functions

import fleet.ai.common.ext.ellipsise

import kotlinx.serialization.Serializable

@Serializable
enum class ContextType(val progressText: String, val usage: String) {
  CurrentFile("Retrieving Current Opened File".ellipsise(), "retrieves context from currently opened file"),
  VisibleCode("Retrieving Visible Code".ellipsise(), "retrieves code currently visible to user"),
  RecentFiles("Retrieving Recent Files".ellipsise(), "retrieves files viewed by current user recently"),
  UserLastChangedFiles("Retrieving Working Scope".ellipsise(), "retrieves last changed files by CURRENT user in last 10 commits. Remember, that project has lot of contributors"),
  Readme("Retrieving Readme's".ellipsise(), "retrieves readme files from the project"),
  LocalChanges("Retrieving Local Changes".ellipsise(), "retrieves uncommited changes in the worktree"),
  WorkspaceStructure("Retrieving Workspace Structure".ellipsise(), "retrieves architecture, frameworks, build tools, environment of the project"),
}
