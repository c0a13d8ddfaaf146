// Stand-in for the host's git protocol types.
package fleet.git.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Oid(val oid: String)

sealed interface GitRef {
  data class Commit(val oid: Oid, val name: String) : GitRef
}

data class GitUser(val name: String, val email: String)

data class VcsAuthor(val name: String, val email: String)

data class VcsCommitMeta(val subject: String, val body: String, val author: VcsAuthor, val authorTime: Long, val commitTime: Long)

data class VcsCommit(val oid: Oid, val short: String, val parents: List<Oid>, val meta: VcsCommitMeta)
