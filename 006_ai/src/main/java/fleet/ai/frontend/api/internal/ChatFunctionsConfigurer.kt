/*
 * Turns each tool that the prompt or task exposes into a function declaration on the chat builder,
 * copying its name, description and parameters, for use as a builder lambda.
 */
package fleet.ai.frontend.api.internal

import ai.grazie.model.llm.chat.function.LLMFunctionsBuilder
import fleet.ai.common.Prompt

internal class ChatFunctionsConfigurer(
  private val promptOrTask: Either<Prompt, AiTask>,
) : (LLMFunctionsBuilder) -> Unit {
  override fun invoke(functions: LLMFunctionsBuilder) {
    promptOrTask.functions.forEach { tool ->
      val function = tool.llmFunction()
      functions.function {
        setName(function.name)
        setDescription(function.description)
        setParameters(function.parameters)
      }
    }
  }
}
