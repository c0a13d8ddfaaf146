/*
 * Ends the requirements run as Completed: the given files join the project, which is then sorted,
 * and no messages are passed on.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentState

import fleet.common.ai.addFiles
import fleet.common.ai.sorted

class RunCompleted(private val files: Map<String, String>) : (AiProjectBuildRequirements) -> AiAgentState<AiProjectBuildRequirements> {
  override fun invoke(data: AiProjectBuildRequirements): AiAgentState<AiProjectBuildRequirements> =
      AiAgentState.Completed(data.copy( project = data.project.addFiles(files).sorted()), emptyList())
}
