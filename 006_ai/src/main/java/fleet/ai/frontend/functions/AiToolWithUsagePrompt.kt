/*
 * Named tool that supplies usage guidance through a prompt context builder.
 */
package fleet.ai.frontend.functions

import fleet.ai.common.PromptContextBuilder

interface AiToolWithUsagePrompt {
  fun usagePrompt(builder: PromptContextBuilder): PromptContextBuilder

  val name: String

}
