package fleet.ai.frontend.vcs.providers

import fleet.api.FileAddress
import fleet.api.resolveChild
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.common.withGit
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.repositories
import fleet.git.frontend.worktree
import fleet.git.protocol.VcsCommit

/** Changes of the workspace's git repositories, as git reports them. */
object FleetGitDiffProvider {
  /** The diff of each repository's uncommitted changes against HEAD, under the repository's worktree. */
  suspend fun uncommitedChanges(): String {
    val diffs = RepositoryEntity.all().mapNotNull { repo ->
      val diff = withGit(repo.worktree, "AI local changes") { git -> git.exec("diff", listOf("HEAD"), repo.worktree) }
      diff?.stdout?.takeIf { diff.exitCode == 0 && it.isNotBlank() }?.let { "Repository ${repo.worktree.path.joinToString()}:\n$it" }
    }
    return diffs.joinToString("\n\n").ifEmpty { "No uncommitted changes" }
  }

  /** The commit's diff in each repository that has the commit. */
  suspend fun commitDiff(commit: VcsCommit): List<Pair<RepositoryEntity, String>> = RepositoryEntity.all().mapNotNull { repo ->
    val diff = withGit(repo.worktree, "AI commit diff") { git -> git.exec("show", listOf("--format=", commit.oid.oid), repo.worktree) }
    diff?.takeIf { it.exitCode == 0 }?.let { repo to it.stdout }
  }

  /** The files that the repositories' git user changed in their last [commitsCount] commits under the root, newest first. */
  suspend fun getUserLastChangedFiles(root: SharedWorkspaceRootEntity, commitsCount: Int): List<FileAddress> =
    root.repositories.flatMap { repo ->
      val email = repo.gitUser?.email ?: return@flatMap emptyList()
      val log = withGit(repo.worktree, "AI last changed files") { git ->
        git.exec("log", listOf("--author=$email", "-n", commitsCount.toString(), "--name-only", "--format="), repo.worktree)
      }
      log?.stdout?.lines()?.filter { it.isNotBlank() }?.map { repo.worktree.resolveChild(it) }.orEmpty()
    }.distinct()
}
