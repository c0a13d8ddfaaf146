// Stand-in for the LLM library's feature definitions: supported roles and parameters per feature.
package ai.grazie.model.llm.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.parameters.LLMConfigurationOption
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.utils.attributes.Attributes

interface RoleDefinition {
  val supportedRoles: Set<LLMChatRole>
}

interface ParameterDefinition {
  val supportedParameters: Set<Attributes.Key>

  /** Rejects a request that carries a parameter the model does not support. */
  fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
    for (key in parameters.keys) {
      requireOrBadRequest(key in supportedParameters) { "Parameter '$key' is not supported by $name ($profile)" }
    }
  }
}

class ChatDefinition(
  val roleDefinition: RoleDefinition,
  val parameterDefinition: ParameterDefinition,
  val profileDefinition: Map<LLMConfigurationOption, ChatDefinition> = emptyMap(),
)

class CompletionDefinition(val parameterDefinition: ParameterDefinition)

class EmbeddingDefinition(val parameterDefinition: ParameterDefinition)

interface FeatureDefinitions {
  val chatDefinition: ChatDefinition
  val completionDefinition: CompletionDefinition
  val embeddingDefinition: EmbeddingDefinition
}
