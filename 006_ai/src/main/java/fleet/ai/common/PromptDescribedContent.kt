/*
 * Pairs a label with its body text for examples and named context.
 */
package fleet.ai.common

data class PromptDescribedContent(
  val description: String,
  val content: String,
)
