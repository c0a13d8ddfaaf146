package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentState

class NotifyUserAboutFatalErrorToolError(private val title: String, private val message: String) : (AiProjectBuildRequirements) -> AiAgentState<AiProjectBuildRequirements> {
  /**
   * Ends the run as Error and keeps the current data unchanged.
   */
  override fun invoke(data: AiProjectBuildRequirements): AiAgentState<AiProjectBuildRequirements> =
      AiAgentState.Error(title, message, data)
}
