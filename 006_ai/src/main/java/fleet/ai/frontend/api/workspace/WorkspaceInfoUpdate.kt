/*
 * After a start delay, refreshes a workspace root's stored info. It returns early while the last
 * stored entity is still younger than the collection period. Otherwise it starts readme and
 * build-tool extraction in the given scope, waits for the readme result and stores it as a new
 * shared entity.
 */
package fleet.ai.frontend.api.workspace

import com.jetbrains.rhizomedb.entity

import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.change
import fleet.kernel.shared

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class WorkspaceInfoUpdate : suspend (CoroutineScope, SharedWorkspaceRootEntity) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, root: SharedWorkspaceRootEntity) {
        delay(collectionStartDelay)

        val lastInfo = entity(WorkspaceInfoEntity.RootAttr, root)

        // Skip collection if the stored info is still fresh
        if (lastInfo != null) {
            // The elapsed milliseconds since the stored update time become a Duration and are
            // compared with the period.
            if ((System.currentTimeMillis() - lastInfo.updateTimeInfo).toDuration(DurationUnit.MILLISECONDS) < collectionPeriod) {
                return
            }
        }

        val wsInfoFromReadmeAsync = scope.async {
            extractInfoFromReadmeWithLlm(this, root)
        }

        scope.async {
            findProjectInfoByBuildToolFiles(this, root)
        }

        // Only the readme result is awaited and written here.
        val wsInfoFromReadme = wsInfoFromReadmeAsync.await()

        // The entity is created inside change with shared, so it is written as shared state.
        change {
            shared {
                WorkspaceInfoEntity(root = root,
                                    info = wsInfoFromReadme,
                )
            }
        }
    }
}
