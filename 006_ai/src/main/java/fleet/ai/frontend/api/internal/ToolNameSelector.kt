/*
 * Maps a function tool to its name, typed as a CharSequence.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.llm.tools.LLMFunctionTool

private object ToolNameSelector : (LLMFunctionTool) -> CharSequence {
  override fun invoke(tool: LLMFunctionTool) = tool.name
}
