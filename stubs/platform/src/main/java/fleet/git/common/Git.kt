// Stand-in for the host's git runner: the real `git` command on this machine.
package fleet.git.common

import fleet.api.FileAddress
import fleet.api.localPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

data class GitOutput(val exitCode: Int, val stdout: String, val stderr: String) {
  fun combinedOutput(stripTrailing: Boolean = false): String = (stdout + stderr).let { if (stripTrailing) it.trimEnd() else it }
}

class Git internal constructor() {
  /** Runs `git <command> <args>` in [dir] and waits for it. */
  suspend fun exec(command: String, args: List<String>, dir: FileAddress): GitOutput = withContext(Dispatchers.IO) {
    val process = ProcessBuilder(listOf("git", command) + args).directory(dir.localPath().toFile()).start()
    val stderr = async { process.errorStream.bufferedReader().readText() }
    val stdout = process.inputStream.bufferedReader().readText()
    GitOutput(process.waitFor(), stdout, stderr.await())
  }
}

/** Runs [block] with git for the worktree at [root]; null when git can't be started there. */
suspend fun <T> withGit(root: FileAddress, title: String, block: suspend (Git) -> T): T? =
  runCatching { block(Git()) }.getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else null }
