/*
 * Exposes a chat tool that runs a git command in a chosen worktree and returns the exit code and
 * output as text. The schema declares motivation, command and worktree path. create turns streamed
 * arguments into a progress chunk, and doEvalSafe resolves the worktree and executes the command
 * through runGitCommand. usagePrompt adds git rules to the prompt, plus each known repository's
 * worktree path and user email. The path the model sends back is matched against those same joined
 * worktree paths.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.worktree
import kotlinx.serialization.json.JsonObject
import fleet.ai.frontend.api.findFileByPath
import fleet.api.FileAddress
import fleet.api.startsWith
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.common.withGit

object RunGitCommandTool : AiFunctionTool(), AiToolChunkProducer, AiToolWithUsagePrompt {

  override val name: String = RunGitCommandToolName

  override val description: String = """
    Call this function if you need to run a git command.
    You MUST provide short motivation part for running this command.
    In case of the failed execution, report human readable error.
    """.trimIndent()

  private val MotivationArg =
    LLMToolArgument.string("motivation", "Git command motivation")
  private val CommandArg =
    LLMToolArgument.string("command", "Git command")
  private val GitWorktreePathArg =
    LLMToolArgument.string("gitWorktreePath", "Git worktree path")

  override fun schema() = schema(MotivationArg, CommandArg, GitWorktreePathArg)

  override fun usagePrompt(builder: PromptContextBuilder): PromptContextBuilder =
    builder.apply {
      rule("ALWAYS follow best practices for git usage",
        "ALWAYS analyse all(new/deleted/modified/unstaged) diff in worktree before committing, until user asks something different.",
        "ALWAYS assume that repository is large and have a lot of authors and contributors.",
        "ALWAYS consider 'my' or 'mine' as related to current user personal changes."
      )
      rule("Commiting rules",
        "Check several of my commits messages to get commit message format and style, use it for all future commits.",
        "Analyse files diff changes step-by-step to understand meaning of MAIN purpose of changes to write better commit message.",
        "Provide commit message that describes task that user solved instead of describing code changes.",
        "Make several commits for changes that seems belonging to different tasks.",
        "Stage changes by default to commit DO NOT ask user about it until he asks something different.",
        "After commiting output commit messages."
      )
      rule("Merging rules",
        "ALWAYS check for git config to get default merging strategy."
      )
      rule("Common rules",
        "NEVER suggest to review changes to the user, except when separating changes to several commits.",
        "ALWAYS ask questions with several answers invoking 'question-user' tool with correct arguments.",
        "PREFER calling 'run_git_command' tool over 'run_terminal_command' with git."
      )
      // Each repository's path is rendered with joinToString, the same form runGitCommand compares
      // against, so the model can pass it back verbatim.
      RepositoryEntity.all().forEach { repo ->
        context("worktree", repo.worktree.path.joinToString())
        context("user", repo.gitUser?.email ?: "<no user email found>")
      }
      // The "no repositories" context is added only when the repository list is empty; otherwise
      // the per-repository entries above stand in for it.
      if (RepositoryEntity.all().isEmpty()) {
        context("git", "No git repositories found")
      }
    }

  /**
   * Returns null until both command and motivation are present. The shown text drops a leading
   * "git" before re-adding it, so "git status" and "status" both display as "Running `git
   * status`…".
   */
  override fun create(values: JsonObject): ChatMessageChunk? {
    val command = CommandArg.optional(values) ?: return null
    val motivation = MotivationArg.optional(values) ?: return null

    val message = "Running `git ${command.removePrefix("git").trim()}`…\n$motivation"
    return ChatMessageChunk.Function.PersistentProgress(message)
  }

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage {

    // Only command and path are used here; motivation serves just the progress message built in
    // create.
    val command = CommandArg.required(values)
    val gitWorktreePath = GitWorktreePathArg.required(values)

    return FunctionResponse(
      function = this,
      payload = runGitCommand(command, gitWorktreePath)
    )
  }
}

const val RunGitCommandToolName = "run-git-command"

/**
 * The worktree is resolved in order. First comes a repository whose joined worktree path equals
 * the argument exactly. Next is any file found by that path that lies under one of the shared
 * workspace roots. If neither matches, an error string is returned to the model instead of
 * throwing.
 */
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

/**
 * The leading "git" is stripped and the rest is split. The first token becomes the subcommand and
 * the remaining tokens its arguments, run with root as the directory. For example, "git log -n 3"
 * becomes exec("log", ["-n", "3"], root). If withGit yields null, the reply is "Failed to run
 * git".
 */
private suspend fun executeGitCommand(command: String, root: FileAddress): String {

  val output = withGit(root, "AI git command") { git ->
    val args = command.removePrefix("git").trim().splitCommand()
    git.exec(args.first(), args.drop(1), root)
  } ?: return "Failed to run git"
  // The reply has the form "Exit code: 0.\n" followed by the combined output with trailing
  // whitespace stripped.
  return "Exit code: ${output.exitCode}.\n${output.combinedOutput(stripTrailing = true)}"
}

// Splits a command line into arguments, treating single- or double-quoted parts as one argument.
private fun String.splitCommand(): List<String> {
  val res = ArrayList<String>()
  val builder = StringBuilder()
  // Holds the opening quote character while inside a quoted part, so only the same character
  // closes it. For example, "it's" inside double quotes stays literal.
  var insideQuote: Char? = null
  for (ch in this) {
    when {
      insideQuote != null -> when (ch) {
        // A closing quote always emits the token, even an empty one, so '' yields an empty
        // argument. A quote opened mid-word does not flush first: a"b c" gives the single token
        // "ab c".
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
  // Flushes the last token. This also keeps the text of an unclosed quote as a final argument.
  if (builder.isNotEmpty()) {
    res.add(builder.toString())
  }
  return res
}
