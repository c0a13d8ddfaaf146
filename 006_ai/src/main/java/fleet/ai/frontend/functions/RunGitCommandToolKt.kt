package fleet.ai.frontend.functions

import fleet.ai.frontend.api.findFileByPath
import fleet.api.FileAddress
import fleet.api.startsWith
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.common.withGit
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.worktree

const val RunGitCommandToolName = "run-git-command"

internal suspend fun runGitCommand(command: String, gitWorktreePath: String): String {
  val workspaceRoots = SharedWorkspaceRootEntity.all()
  val worktree = RepositoryEntity.all().firstOrNull { repo ->
    repo.worktree.path.joinToString() == gitWorktreePath
  }?.worktree
               ?: findFileByPath(gitWorktreePath)?.takeIf { fa: FileAddress ->
                 workspaceRoots.any { rootEntity ->
                   fa.startsWith(rootEntity.dirAddress)
                 }
               } ?: return "Incorrect worktree path"

  val output = executeGitCommand(command, worktree)
  return """
    |The result of the execution is:
    |$output
  """.trimMargin()
}

private suspend fun executeGitCommand(command: String, root: FileAddress): String {

  val output = withGit(root, "AI git command") { git ->
    val args = command.removePrefix("git").trim().splitCommand()
    git.exec(args.first(), args.drop(1), root)
  } ?: return "Failed to run git"
  return "Exit code: ${output.exitCode}.\n${output.combinedOutput(stripTrailing = true)}"
}

// Splits a command line into arguments, treating single- or double-quoted parts as one argument.
private fun String.splitCommand(): List<String> {
  val res = ArrayList<String>()
  val builder = StringBuilder()
  var insideQuote: Char? = null
  for (ch in this) {
    when {
      insideQuote != null -> when (ch) {
        insideQuote -> {
          insideQuote = null
          res.add(builder.toString())
          builder.clear()
        }
        else -> builder.append(ch)
      }
      ch == '\'' || ch == '"' -> insideQuote = ch
      ch.isWhitespace() -> if (builder.isNotEmpty()) {
        res.add(builder.toString())
        builder.clear()
      }
      else -> builder.append(ch)
    }
  }
  if (builder.isNotEmpty()) {
    res.add(builder.toString())
  }
  return res
}
