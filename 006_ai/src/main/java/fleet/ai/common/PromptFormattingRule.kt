/*
 * A language name and its sample, rendered inside a fenced block.
 */
package fleet.ai.common

data class PromptFormattingRule(
  val language: String,
  val content: String,
)
