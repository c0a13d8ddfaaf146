/*
 * Applies one update step: returns a copy of the build requirements with a function marked as
 * called and the file address added to the analysed ones.
 */
package fleet.ai.frontend.api.agent.project

import fleet.api.FileAddress

class ReadFileToolMarkAnalysed(private val fileAddress: FileAddress) : (AiProjectBuildRequirements) -> AiProjectBuildRequirements {
  override fun invoke(data: AiProjectBuildRequirements): AiProjectBuildRequirements =
      data.copy(functionCalled = true, analysed = data.analysed + fileAddress)
}
