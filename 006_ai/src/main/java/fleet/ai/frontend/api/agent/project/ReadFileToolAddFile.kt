/*
 * Applies one update step: returns a copy of the build requirements whose project also holds the
 * given file content under the path.
 */
package fleet.ai.frontend.api.agent.project

import fleet.api.ProtocolPath
import fleet.common.ai.addFile

class ReadFileToolAddFile(private val path: ProtocolPath, private val fileContent: String) : (AiProjectBuildRequirements) -> AiProjectBuildRequirements {
override fun invoke(data: AiProjectBuildRequirements
): AiProjectBuildRequirements =
    data.copy(
        project = data.project.addFile(path.joinToString(), fileContent)
    )
}
