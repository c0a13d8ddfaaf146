/*
 * Stores the files the user changed in recent commits as root-relative paths in the root's shared
 * WorkspaceInfoEntity, after first waiting twice the collection start delay.
 */
package fleet.ai.frontend.api.workspace

import fleet.ai.frontend.vcs.providers.FleetGitDiffProvider
import fleet.api.relativePath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.separator
import fleet.kernel.change
import fleet.kernel.shared
import kotlinx.coroutines.delay

internal suspend fun updateRecentFiles(root: SharedWorkspaceRootEntity) {
    delay(collectionStartDelay * 2)
    val changedFiles = FleetGitDiffProvider.getUserLastChangedFiles(root, commitsCount = recentCommitsCount)
    // Paths for which relativePath against the root directory yields null are dropped, segments
    // are rejoined with the path's own separator, and the set removes duplicates.
    val relativeChangedFiles = changedFiles
        .mapNotNull { absolutePath -> absolutePath.relativePath(root.dirAddress)?.joinToString(absolutePath.separator) }
        .toSet()
    change {
        shared {
            WorkspaceInfoEntity(root, changedFilePaths = relativeChangedFiles)
        }
    }
}
