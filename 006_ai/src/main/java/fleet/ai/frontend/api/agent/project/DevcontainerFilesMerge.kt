package fleet.ai.frontend.api.agent.project

import fleet.ai.frontend.api.agent.project.ProjectDeployAgent.Deploy
import fleet.common.ai.addFile

/**
 * Files come from the captured deploy, while the project and all other fields come from current.
 */
class DevcontainerFilesMerge(private val deploy: Deploy) : (Deploy) -> Deploy {

    // Adds the generated devcontainer and Dockerfile of the captured deploy to the current project
    override fun invoke(current: Deploy) =
        current.copy(project = current.project
            .addFile(deploy.devcontainer)
            .addFile(deploy.dockerfile))

}
