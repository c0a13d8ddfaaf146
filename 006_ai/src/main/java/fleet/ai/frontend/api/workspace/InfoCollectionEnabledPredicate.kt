/*
 * Acts as a predicate over a shared workspace root that ignores the root and returns whether the
 * project info-collection feature is enabled.
 */
package fleet.ai.frontend.api.workspace

import fleet.ai.frontend.settings.AiFeature
import fleet.common.fs.SharedWorkspaceRootEntity

class InfoCollectionEnabledPredicate : (SharedWorkspaceRootEntity) -> Boolean {
    override fun invoke(root: SharedWorkspaceRootEntity): Boolean {
        return AiFeature.Project.infoCollection.isEnabled()
    }
}
