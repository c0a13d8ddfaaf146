/*
 * Maps four paths, resolved against the project directory, to the content to write there: the full
 * and JSON requirements under `.fleet`, plus the build and run scripts. A null build or run
 * command gives empty content.
 */
package fleet.ai.frontend.api.agent.project

class RunRequirementsFiles(private val agent: LocalProjectExtractDependenciesAgent) {
  suspend operator fun invoke(data: AiProjectBuildRequirements): Map<String, String> =
      mapOf(
          AiProjectGeneration.absPath(agent.projectDir, ".fleet/REQUIREMENTS.md")
            to data.requirementsFull,
          AiProjectGeneration.absPath(agent.projectDir, ".fleet/requirements.json")
            to data.requirementsJson,
          AiProjectGeneration.absPath(agent.projectDir, "generated-build.sh")
            to data.buildCommand.orEmpty(),
          AiProjectGeneration.absPath(agent.projectDir, "generated-run.sh")
            to data.runCommand.orEmpty()
      )
}
