// Stand-in for the LLM library's parameter accessors.
package ai.grazie.model.llm.utils

import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.LLMResponseFormat
import ai.grazie.model.llm.parameters.getParameter
import ai.grazie.utils.attributes.Attributes

val Attributes.temperature: Double? get() = getParameter(LLMParameters.temperature)
val Attributes.topP: Double? get() = getParameter(LLMParameters.topP)
val Attributes.responseFormat: LLMResponseFormat? get() = getParameter(LLMParameters.responseFormat)
