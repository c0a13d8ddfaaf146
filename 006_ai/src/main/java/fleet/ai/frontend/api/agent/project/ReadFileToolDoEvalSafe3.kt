package fleet.ai.frontend.api.agent.project

import fleet.api.FileAddress

/**
 * Records this address in analysed, so a later read of the same file fails validation.
 */
class ReadFileToolDoEvalSafe3(private val fileAddress: FileAddress) : (AiProjectBuildRequirements) -> AiProjectBuildRequirements {
  override fun invoke(it: AiProjectBuildRequirements): AiProjectBuildRequirements =
      it.copy(functionCalled = true, analysed = it.analysed + fileAddress)
}
