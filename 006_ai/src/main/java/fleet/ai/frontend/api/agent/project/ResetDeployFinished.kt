/*
 * Copies a deploy with finished set to false, keeping every other field.
 */
package fleet.ai.frontend.api.agent.project

import fleet.ai.frontend.api.agent.project.ProjectDeployAgent.Deploy

object ResetDeployFinished : (Deploy) -> Deploy {
    override fun invoke(deploy: Deploy) =
        deploy.copy(finished = false)
}
