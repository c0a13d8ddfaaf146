package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentState

object RunInProgress4 : (AiProjectBuildRequirements) -> AiAgentState<AiProjectBuildRequirements> {
    override fun invoke(it: AiProjectBuildRequirements
    ): AiAgentState<AiProjectBuildRequirements>
    = AiAgentState.InProgress(it, "")
}
