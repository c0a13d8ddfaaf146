/*
 * Copies a deploy with its result replaced by the captured success or failure.
 */
package fleet.ai.frontend.api.agent.project

import fleet.ai.frontend.api.agent.project.ProjectDeployAgent.Deploy

class DeployResultUpdate(private val result: Result<Unit>) : (Deploy) -> Deploy {

    override fun invoke(deploy: Deploy) = deploy.copy(result = result)

}
