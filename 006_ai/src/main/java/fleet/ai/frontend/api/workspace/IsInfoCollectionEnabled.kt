/*
 * Reports whether project info collection is on by checking the AiFeature.Project.infoCollection
 * flag.
 */
package fleet.ai.frontend.api.workspace

import fleet.ai.frontend.settings.AiFeature
import fleet.common.fs.SharedWorkspaceRootEntity

private fun isInfoCollectionEnabled(root: SharedWorkspaceRootEntity): Boolean {
    return AiFeature.Project.infoCollection.isEnabled()
}
