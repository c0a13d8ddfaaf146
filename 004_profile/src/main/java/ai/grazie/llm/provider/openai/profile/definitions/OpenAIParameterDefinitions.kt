package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.definitions.ChatDefinition
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.LLMResponseFormat
import ai.grazie.model.llm.utils.responseFormat
import ai.grazie.utils.attributes.Attributes

class ChatParameterDefinition(supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters)

class CompletionParameterDefinition(supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters)

class EmbeddingParameterDefinition(supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters)

class Text3EmbeddingParameterDefinition(supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters)

class O1ParameterDefinition(supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters)

/** GPT-4 Turbo answers in JSON mode but takes no JSON schema. */
class GPT4TurboParameterDefinition(supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters) {
  override fun validateResponseFormat(parameters: Attributes) {
    requireOrBadRequest(parameters.responseFormat !is LLMResponseFormat.JsonSchema) { "JSON schema response format is not supported by GPT-4 Turbo" }
  }
}

/** GPT-4o takes a JSON schema, which must be an object schema. */
class GPT4oParameterDefinition(supportedParameters: Set<Attributes.Key>) : OpenAIParameterDefinition(supportedParameters) {
  override fun validateResponseFormat(parameters: Attributes) {
    val format = parameters.responseFormat as? LLMResponseFormat.JsonSchema ?: return
    requireOrBadRequest(format.schema["type"]?.toString() == "\"object\"") { "A JSON schema response format must describe an object" }
  }
}

// Reproducible answers: a fixed seed and no sampling parameters.
private val reproduceParameters = setOf(LLMParameters.seed, LLMParameters.functionCall, LLMParameters.functions, LLMParameters.length, LLMParameters.responseFormat)

val GPT4TurboChatDefinition = ChatDefinition(
  roleDefinition = OpenAIDefinitions.chatDefinition.roleDefinition,
  parameterDefinition = GPT4TurboParameterDefinition(reproduceParameters),
)

val GPT4oChatDefinition = ChatDefinition(
  roleDefinition = OpenAIDefinitions.chatDefinition.roleDefinition,
  parameterDefinition = GPT4oParameterDefinition(reproduceParameters + LLMParameters.predictedOutput),
)
