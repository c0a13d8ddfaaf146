// Stand-in for the host's git repositories: one entity per git worktree in a workspace root, over the real `git` command.
package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.localPath
import fleet.api.startsWith
import fleet.api.toFileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.protocol.GitRef
import fleet.git.protocol.GitUser
import fleet.kernel.changeBlocking
import fleet.navigation.common.api.ViewTypeId
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

data class RepositoryEntity(override val eid: EID) : Entity {
  companion object : EntityType<RepositoryEntity>(RepositoryEntity::class, ::RepositoryEntity) {
    val worktreeAttr = requiredTransient<FileAddress>("worktree", com.jetbrains.rhizomedb.Indexing.UNIQUE)
    val gitUserAttr = optionalTransient<GitUser>("gitUser")
  }

  val gitUser: GitUser? by gitUserAttr
}

val RepositoryEntity.worktree: FileAddress get() = com.jetbrains.rhizomedb.Db.value(eid, RepositoryEntity.worktreeAttr) as FileAddress

@JvmName("worktreeOf")
fun RepositoryEntity.getWorktree(): FileAddress = worktree

/** Runs git in [dir]; its standard output, or null when it fails. */
internal fun git(dir: java.nio.file.Path, vararg args: String): String? = runCatching {
  val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(false).start()
  val out = process.inputStream.bufferedReader().readText()
  process.waitFor(30, TimeUnit.SECONDS)
  out.trim().takeIf { process.exitValue() == 0 }
}.getOrNull()

/** The repositories of the root's folder: the worktree that holds it, known once asked for. */
val SharedWorkspaceRootEntity.repositories: List<RepositoryEntity>
  get() {
    val top = git(dirAddress.localPath(), "rev-parse", "--show-toplevel")?.let { Paths.get(it).toFileAddress() }
    if (top != null && RepositoryEntity.all().none { it.worktree == top }) {
      val user = git(top.localPath(), "config", "user.name")?.let { name -> GitUser(name, git(top.localPath(), "config", "user.email") ?: "") }
      changeBlocking { new(RepositoryEntity) { it[RepositoryEntity.worktreeAttr] = top; it[RepositoryEntity.gitUserAttr] = user } }
    }
    return RepositoryEntity.all().filter { dirAddress.startsWith(it.worktree) || it.worktree.startsWith(dirAddress) }
  }

/** Views of a repository's changes and history. */
sealed interface GitChangesTabLocation {
  data class Repository(val worktree: FileAddress) : GitChangesTabLocation
}

sealed interface GitHistoryTabLocation {
  data class Repository(val worktree: FileAddress, val currentRef: GitRef? = null) : GitHistoryTabLocation
}

val gitChangesTabViewTypeId = ViewTypeId<GitChangesTabLocation>("gitChanges")
val gitHistoryTabTypeId = ViewTypeId<GitHistoryTabLocation>("gitHistory")

/** Runs [block] with git for the repository; null when git can't be started. */
suspend fun <T> withGit(repository: RepositoryEntity, title: String, block: suspend fleet.git.common.Git.(fleet.git.common.Git) -> T): T? =
  fleet.git.common.withGit(repository.worktree, title) { git -> git.block(git) }

/** The commit of the repository with that id; null when it has none. */
fun RepositoryEntity.findCommit(oid: fleet.git.protocol.Oid): fleet.git.protocol.VcsCommit? {
  val line = git(worktree.localPath(), "show", "-s", "--format=%H%x1f%h%x1f%P%x1f%s%x1f%an%x1f%ae%x1f%at%x1f%ct", oid.oid)?.trim()?.split('\u001f') ?: return null
  if (line.size != 8) return null
  return fleet.git.protocol.VcsCommit(fleet.git.protocol.Oid(line[0]), line[1], line[2].split(' ').filter { it.isNotBlank() }.map { fleet.git.protocol.Oid(it) },
    fleet.git.protocol.VcsCommitMeta(line[3], "", fleet.git.protocol.VcsAuthor(line[4], line[5]), line[6].toLong(), line[7].toLong()))
}
