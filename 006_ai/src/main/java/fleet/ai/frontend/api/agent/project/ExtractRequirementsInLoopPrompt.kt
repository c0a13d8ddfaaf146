package fleet.ai.frontend.api.agent.project

import fleet.ai.common.PromptBuilder

/**
 * Holds no state, so instances are interchangeable.
 */
class ExtractRequirementsInLoopPrompt {
  // Adds nothing to the prompt.
  suspend operator fun invoke(promptBuilder: PromptBuilder) {
  }
}
