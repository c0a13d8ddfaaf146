/*
 * Describes a toolchain by name, with sets of languages, searches and environment entries.
 */
package fleet.ai.frontend.api.workspace

import kotlinx.serialization.Serializable

/**
 * The sets hold no duplicate entries.
 */
@Serializable
data class ToolchainDescription(
  val name: String,
  val languages: Set<String>,
  val searches: Set<String>,
  val environment: Set<String>
)
