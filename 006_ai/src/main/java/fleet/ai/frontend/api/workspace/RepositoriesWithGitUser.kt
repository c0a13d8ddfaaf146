/*
 * Pairs a workspace root with those of its repositories whose gitUser is set, dropping any where
 * it is null.
 */
package fleet.ai.frontend.api.workspace

import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.repositories

internal fun repositoriesWithGitUser(root: SharedWorkspaceRootEntity): Pair<SharedWorkspaceRootEntity, List<RepositoryEntity>> {
    return root to root.repositories.filter { it.gitUser != null }
}
