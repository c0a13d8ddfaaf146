/*
 * Turns a captured throwable into an agent Error state for a given deploy, prefixing its message
 * with "Unexpected error:".
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentState
import fleet.ai.frontend.api.agent.project.ProjectDeployAgent.Deploy

class DeployErrorState(private val error: Throwable) : (Deploy) -> AiAgentState<Deploy> {

    override fun invoke(deploy: Deploy) =
        AiAgentState.Error("Unexpected error: ${error.message}", "", deploy)

}
