/*
 * Turns a caught throwable into an agent `Error` state that keeps the current data. It uses the
 * throwable's message, or an empty string when that is null, and its full stack trace.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentState

class RunUnexpectedError(private val error: Throwable) : (AiProjectBuildRequirements) -> AiAgentState<AiProjectBuildRequirements> {
  override fun invoke(data: AiProjectBuildRequirements
  ): AiAgentState<AiProjectBuildRequirements> {
    val message = error.message ?: ""
    return AiAgentState.Error(
        "Unexpected error",
        message,
        data,
        error.stackTraceToString()
    )
  }
}
