/*
 * Serializable workspace description that groups text descriptions, string sets and per-key
 * toolchain setups in one value.
 */
package fleet.ai.frontend.api.workspace

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceInfo(
  val name: String,
  val shortDescription: String,
  val longDescription: String,
  val architectureDescription: Set<String>,
  val frameworks: Set<String>,
  val targetOs: Set<String>,
  val toolchains: Map<String, ToolchainSetup>,
  val environment: Set<String>,
  val languages: Set<String>,
  val mainLanguages: Set<String>,
) {
  /**
   * The libraries field defaults to an empty set, so decoded input that omits it still builds.
   */
  @Serializable
  data class ToolchainSetup(
    val tool: ToolchainDescription,
    val libraries: Set<String> = setOf()
  )

  companion object {
    /**
     * All strings are empty and every set and map has no entries.
     */
    val Empty: WorkspaceInfo =
      WorkspaceInfo("", "", "", setOf(), setOf(), setOf(), mapOf(), setOf(), setOf(), setOf())
  }
}
