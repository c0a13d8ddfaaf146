/*
 * Produces an in-progress agent state labelled as generating container files, built from the
 * agent's initialState rather than the deploy passed in.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentState
import fleet.ai.frontend.api.agent.project.ProjectDeployAgent.Deploy

class DevcontainerGenerationState(
    private val agent: ProjectDeployAgent,
) : (Deploy) -> AiAgentState<Deploy> {

    override fun invoke(deploy: Deploy) =
        AiAgentState.InProgress(agent.initialState, "Generating files to run in container:")

}
