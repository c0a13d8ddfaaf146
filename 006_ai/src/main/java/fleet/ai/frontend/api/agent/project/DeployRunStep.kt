/*
 * Runs one deploy step by suspending on the agent's tryBuildDevContainerInLoop with the callback
 * given at construction.
 */
package fleet.ai.frontend.api.agent.project

import ai.grazie.code.agents.AiAgentClient
import fleet.ai.frontend.api.agent.project.ProjectDeployAgent.Deploy

class DeployRunStep(private val agent: ProjectDeployAgent, private val callback: AiAgentClient.Callback<Deploy>) {

    suspend operator fun invoke() {
        agent.tryBuildDevContainerInLoop(callback)
    }

}
