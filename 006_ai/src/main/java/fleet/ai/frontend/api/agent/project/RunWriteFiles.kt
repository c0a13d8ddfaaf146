/*
 * Writes a path-to-content map under the project directory through `AiProjectGeneration.writeToFs`
 * on the given filesystem, and returns that call's map.
 */
package fleet.ai.frontend.api.agent.project

import fleet.common.topology.Filesystem

class RunWriteFiles(private val fs: Filesystem, private val agent: LocalProjectExtractDependenciesAgent) {
  suspend operator fun invoke(files: Map<String, String>): Map<String, String> =
      AiProjectGeneration.writeToFs(fs, agent.projectDir, files)
}
