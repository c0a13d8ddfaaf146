/*
 * Decides whether a workspace root needs its information collected again, returning the root when
 * it is due or null when it is not.
 */
package fleet.ai.frontend.api.workspace

import com.jetbrains.rhizomedb.entity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.frontend.RepositoryEntity
import kotlin.time.Duration.Companion.milliseconds

internal fun filterRootDueForCollection(pair: Pair<SharedWorkspaceRootEntity, List<RepositoryEntity>>): SharedWorkspaceRootEntity? {
    val (root, _) = pair
    val existingWorkspaceInfo = entity(WorkspaceInfoEntity.RootAttr, root)
    // A root with no stored info is always due; otherwise it is skipped while less than
    // collectionPeriod has passed since updateTimeFiles, so one updated 1000 ms ago with a longer
    // period yields null.
    if (existingWorkspaceInfo != null) {
        val timeSinceCollection = System.currentTimeMillis() - existingWorkspaceInfo.updateTimeFiles
        if (timeSinceCollection.milliseconds < collectionPeriod) return null
    }
    return root
}
