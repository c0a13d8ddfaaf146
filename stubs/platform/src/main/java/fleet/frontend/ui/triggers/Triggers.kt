// Stand-in for the host's run and git action ids.
package fleet.frontend.ui.triggers

import elnovia.model.ActionId

enum class RunActionId(val id: ActionId) {
  RunCurrentFile(ActionId("run.current-file")),
  Rerun(ActionId("run.rerun")),
}

enum class GitActionId(val id: ActionId) {
  JumpToGitChanges(ActionId("git.jump-to-changes")),
}
