/*
 * Fills a prompt for the deploy agent with a fixed system instruction, which names the fix and
 * fatal-error tools, and then a user message built from the current project description and retry
 * count.
 */
package fleet.ai.frontend.api.agent.project

import fleet.ai.common.PromptBuilder
import fleet.ai.common.system
import fleet.ai.common.user

class DeployPromptBuilder(
    private val agent: ProjectDeployAgent,
) {

    /**
     * Reads agent.state when called, so the retry count and the failure shown come from the latest
     * state; a null exception appears as the text null.
     */
    fun buildPrompt(prompt: PromptBuilder) {
        prompt.system(
            """You are Senior Software Architect.
             You will help to fix problems with project build tools FixFileAndRedeploy when there is an error in code or Dockerfile.
             When dependency failed to download remove that step from Dockerfile.
             You will stop execution with call of NotifyUserAboutFatalError when there is unrecoverable error and users should make fix by themselves. """
        )

        val message = """${AiProjectGeneration.description(agent.state.value.data.project)}"""

        // First attempt asks for a deploy, later attempts report the previous failure
        val msg =
            if (agent.state.value.data.retry == 0) "Deploy project using DeployProject tool.\n\n$message"
            else "Project deploy failed with error:\n\n${agent.getException(agent.state)?.stackTraceToString()}\n\n$message"

        prompt.user(msg)
    }

}
