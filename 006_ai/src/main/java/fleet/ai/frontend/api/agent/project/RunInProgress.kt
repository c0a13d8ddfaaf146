/*
 * Reports the requirements data unchanged as still in progress, with an empty progress message.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentState

object RunInProgress : (AiProjectBuildRequirements) -> AiAgentState<AiProjectBuildRequirements> {
    override fun invoke(data: AiProjectBuildRequirements
    ): AiAgentState<AiProjectBuildRequirements>
    = AiAgentState.InProgress(data, "")
}
