/*
 * Declares, for each OpenAI model family, which chat roles and request parameters it accepts. The
 * top-level object builds default chat, completion and embedding definitions from its private
 * parameter and role sets. Each nested family object extends OpenAiDefinitionsImpl, which takes
 * those defaults, and overrides only the definition that differs. Because the defaults are read
 * during construction, the outer object's properties must be initialized before any family object
 * uses them.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.definitions.ChatDefinition
import ai.grazie.model.llm.definitions.CompletionDefinition
import ai.grazie.model.llm.definitions.EmbeddingDefinition
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.definitions.RoleDefinition
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.OpenAILLMParameters

object OpenAIDefinitions : FeatureDefinitions {
    /**
     * Ada overrides only the chat definition; its parameter set omits length, which the default
     * chat set includes. Completion and embedding keep the defaults.
     */
    object Ada : OpenAiDefinitionsImpl() {
        override val chatDefinition = ChatDefinition(
            OpenAiRoleDefinition(),
            EmbeddingParameterDefinition(
                setOf(
                    LLMParameters.temperature,
                    LLMParameters.topP,
                    LLMParameters.seed,
                    LLMParameters.functionCall,
                    LLMParameters.functions,
                    OpenAILLMParameters.Chat.temperature
                )
            )
        )
    }

    /**
     * Text3Embedding changes only the embedding definition, allowing just the dimension parameter;
     * chat and completion stay at the defaults.
     */
    object Text3Embedding : OpenAiDefinitionsImpl() {
        override val embeddingDefinition = EmbeddingDefinition(
            parameterDefinition = Text3EmbeddingParameterDefinition(
                setOf(
                    LLMParameters.dimension
                )
            )
        )
    }

    /**
     * Reuses the default role set and extends the default chat parameters with responseFormat. The
     * reproduce configuration option maps to GPT4TurboChatDefinition.
     */
    object GPT4Turbo : OpenAiDefinitionsImpl() {
        override val chatDefinition = ChatDefinition(
            roleDefinition = OpenAIDefinitions.chatDefinition.roleDefinition,
            parameterDefinition = GPT4TurboParameterDefinition(
                supportedParameters = OpenAIDefinitions.chatParameters + LLMParameters.responseFormat
            ),
            profileDefinition = mapOf(LLMConfigurationOptions.reproduce to GPT4TurboChatDefinition)
        )
    }

    /**
     * Same pattern as GPT4Turbo, but also allows predictedOutput, and reproduce maps to
     * GPT4oChatDefinition.
     */
    object GPT4o : OpenAiDefinitionsImpl() {
        override val chatDefinition = ChatDefinition(
            roleDefinition = OpenAIDefinitions.chatDefinition.roleDefinition,
            parameterDefinition = GPT4oParameterDefinition(
                supportedParameters = OpenAIDefinitions.chatParameters + LLMParameters.responseFormat
                        + LLMParameters.predictedOutput
            ),
            profileDefinition = mapOf(LLMConfigurationOptions.reproduce to GPT4oChatDefinition)
        )
    }

    /**
     * O1 narrows roles to User and Assistant, so System and Function messages are not in its role
     * set. Its only parameters are length and seed.
     */
    object O1 : OpenAiDefinitionsImpl() {
        override val chatDefinition = ChatDefinition(
            OpenAiRoleDefinition(supportedRoles = setOf(LLMChatRole.User, LLMChatRole.Assistant)),
            parameterDefinition = O1ParameterDefinition(
                setOf(LLMParameters.length, LLMParameters.seed)
            )
        )
    }

    // util definitions for family definitions
    private val chatParameters = setOf(
        LLMParameters.temperature,
        LLMParameters.topP,
        LLMParameters.seed,
        LLMParameters.functionCall,
        LLMParameters.functions,
        OpenAILLMParameters.Chat.temperature,
        LLMParameters.length
    )

    /**
     * The default completion definition accepts just these two temperature keys.
     */
    private val completionParameters = setOf(
        LLMParameters.temperature,
        OpenAILLMParameters.Completion.temperature
    )

    /**
     * roles must be declared before chatDefinition below. That definition constructs
     * OpenAiRoleDefinition with this set as its default, and a later declaration would leave it
     * unset at that moment.
     */
    private val roles = setOf(LLMChatRole.System, LLMChatRole.User, LLMChatRole.Assistant, LLMChatRole.Function)

    /**
     * This default is what OpenAiDefinitionsImpl hands to every family that does not override
     * chat, and the source GPT4Turbo and GPT4o copy their role definition from.
     */
    override val chatDefinition = ChatDefinition(
        roleDefinition = OpenAiRoleDefinition(),
        parameterDefinition = ChatParameterDefinition(chatParameters)
    )

    override val completionDefinition = CompletionDefinition(
        parameterDefinition = CompletionParameterDefinition(completionParameters)
    )

    /**
     * The default embedding definition supports no parameters at all.
     */
    override val embeddingDefinition = EmbeddingDefinition(
        parameterDefinition = EmbeddingParameterDefinition(emptySet())
    )

    /**
     * Built without arguments, an instance accepts all four roles in roles; O1 passes a narrower
     * set.
     */
    private class OpenAiRoleDefinition(
        override val supportedRoles: Set<LLMChatRole> = roles
    ) : RoleDefinition

    /**
     * Its constructor defaults read the outer object's definitions, so a subclass only overrides
     * the definition that differs.
     */
    abstract class OpenAiDefinitionsImpl(
        override val chatDefinition: ChatDefinition = OpenAIDefinitions.chatDefinition,
        override val completionDefinition: CompletionDefinition = OpenAIDefinitions.completionDefinition,
        override val embeddingDefinition: EmbeddingDefinition = OpenAIDefinitions.embeddingDefinition
    ) : FeatureDefinitions
}
