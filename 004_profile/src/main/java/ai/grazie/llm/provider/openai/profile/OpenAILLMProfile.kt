/*
 * Defines a fixed catalogue of OpenAI model profiles as singleton objects grouped under Chat,
 * Completion and Embedding, plus deprecated aliases. Catalogue objects call one of two private
 * secondary constructors. These fill in the OpenAI type, pack token limits, a token counter and
 * pricing credits into metadata, and set deprecated to false. Aliases instead copy their fields
 * from a replacement profile. A lazy list in the companion gathers the objects, and get looks one
 * up by id.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.marker.DevMarker
import ai.grazie.model.llm.marker.ExperimentalMarker
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.LLMProfileMetadata
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.utils.mpp.FromResourceProvider

/**
 * Sealed with a private constructor, so only the objects and the deprecated subclass nested inside
 * can extend it.
 */
sealed class OpenAILLMProfile private constructor(
    id: LLMProfileID,
    sharedModel: String,
    type: LLMType,
    features: List<LLMFeature>,
    featureDefinitions: FeatureDefinitions,
    metadata: LLMProfileMetadata?,
    deprecated: Boolean
) : OpenAILLMProfileBase(id, sharedModel, type, features, featureDefinitions, metadata, deprecated) {

    // chat models

    object Chat {
        /**
         * Arguments are id, model name stored as sharedModel, tokenLimit, maxOutputTokens,
         * definitions and features. With no counter given, OpenAILLMTokenCounter is used. Here the
         * limit is 4097, with at most 4096 output tokens.
         */
        object ChatGPT : OpenAILLMProfile(OpenAIProfileIDs.Chat.chatGPT, "gpt-3.5-turbo-0125", 4097, 4096, OpenAIDefinitions, LLMFeature.Chat)
        object GPT4 : OpenAILLMProfile(OpenAIProfileIDs.Chat.GPT4, "gpt-4-0613", 8192, 8192, OpenAIDefinitions, LLMFeature.Chat)
        /**
         * Uses the same model name as ChatGPT. Only the id, and so the pricing lookup, and the
         * 16385 token limit differ.
         */
        object ChatGPT16k : OpenAILLMProfile(OpenAIProfileIDs.Chat.chatGPT16k, "gpt-3.5-turbo-0125", 16385, 4096, OpenAIDefinitions, LLMFeature.Chat)
        object GPT4_32k : OpenAILLMProfile(OpenAIProfileIDs.Chat.GPT4_32k, "gpt-4-32k-0613", 32768, 32768, OpenAIDefinitions, LLMFeature.Chat)

        object GPT4Turbo : OpenAILLMProfile(OpenAIProfileIDs.Chat.GPT4Turbo, "gpt-4-turbo-2024-04-09", 128000, 4096, OpenAIDefinitions.GPT4Turbo, LLMFeature.Chat)
        /**
         * Passing OpenAIGPT4OLLMTokenCounter selects the constructor that takes a counter
         * provider.
         */
        object GPT4o : OpenAILLMProfile(OpenAIProfileIDs.Chat.GPT4o, "gpt-4o-2024-08-06", 128000, 16384, OpenAIDefinitions.GPT4o, OpenAIGPT4OLLMTokenCounter, LLMFeature.Chat)
        object GPT4o_1120 : OpenAILLMProfile(OpenAIProfileIDs.Chat.GPT4o_1120, "gpt-4o-2024-11-20", 128000, 16384, OpenAIDefinitions.GPT4o, OpenAIGPT4OLLMTokenCounter, LLMFeature.Chat), ExperimentalMarker
        object GPT4oMini : OpenAILLMProfile(OpenAIProfileIDs.Chat.GPT4oMini, "gpt-4o-mini-2024-07-18", 128000, 16384, OpenAIDefinitions.GPT4o, OpenAIGPT4OLLMTokenCounter, LLMFeature.Chat)

        object O1 : OpenAILLMProfile(OpenAIProfileIDs.Chat.o1, "o1-preview", 128000, 32768, OpenAIDefinitions.O1, OpenAIGPT4OLLMTokenCounter, LLMFeature.Chat), DevMarker
        object O1Mini : OpenAILLMProfile(OpenAIProfileIDs.Chat.o1Mini, "o1-mini", 128000, 65536, OpenAIDefinitions.O1, OpenAIGPT4OLLMTokenCounter, LLMFeature.Chat), DevMarker
    }

    // completion models

    object Completion {
        object InstructGPT : OpenAILLMProfile(OpenAIProfileIDs.Completion.instructGPT, "gpt-3.5-turbo-instruct", 4096, 4096, OpenAIDefinitions, LLMFeature.Completion)
    }

    // embedding models

    object Embedding {
        /**
         * A null maxOutputTokens is passed unchanged into the metadata.
         */
        object Ada : OpenAILLMProfile(OpenAIProfileIDs.Embedding.ada, "text-embedding-ada-002", 8192, null, OpenAIDefinitions.Ada, LLMFeature.Embedding)
        object Small : OpenAILLMProfile(OpenAIProfileIDs.Embedding.small, "text-embedding-3-small", 8192, null, OpenAIDefinitions.Text3Embedding, LLMFeature.Embedding)
        object Large : OpenAILLMProfile(OpenAIProfileIDs.Embedding.large, "text-embedding-3-large", 8192, null, OpenAIDefinitions.Text3Embedding, LLMFeature.Embedding)
    }

    /**
     * Each alias keeps its own id but takes its model name, type, features, definitions and
     * metadata from replaceModel, with deprecated set to true. For example, GPT4o below answers to
     * id "gpt-4o" yet carries sharedModel "gpt-4o-2024-08-06" and the pricing looked up for
     * Chat.GPT4o's id. Because it goes through the primary constructor, no pricing lookup is made
     * for the alias id.
     */
    @Deprecated("Left for backward compatibility, use other OpenAILLMProfile classes instead (see replaceModel)")
    sealed class DeprecatedOpenAILLMProfile private constructor(id: LLMProfileID, val replaceModel: OpenAILLMProfile) :
        OpenAILLMProfile(id, replaceModel.sharedModel, replaceModel.type, replaceModel.features, replaceModel.featureDefinitions, replaceModel.metadata, true) {
        object GPT4Turbo: DeprecatedOpenAILLMProfile(LLMProfileID("gpt-4-1106-preview"), Chat.GPT4Turbo)
        object GPT4_32k: DeprecatedOpenAILLMProfile(LLMProfileID("gpt-4-32k-0613"), Chat.GPT4_32k)
        object GPT4o: DeprecatedOpenAILLMProfile(LLMProfileID("gpt-4o"), Chat.GPT4o)
        object ChatGPT_0125: DeprecatedOpenAILLMProfile(OpenAIProfileIDs.Chat.chatGPT_0125, Chat.ChatGPT), DevMarker
    }

    /**
     * Every id built here must have pricing credits. The !! makes the object's initialization
     * throw NullPointerException when OpenAIPricing.credits returns null. Type is fixed to OpenAI
     * and deprecated to false.
     */
    private constructor(
        id: LLMProfileID,
        sharedModel: String,
        tokenLimit: Int,
        maxOutputTokens: Int?,
        featureDefinitions: FeatureDefinitions,
        tokenCounterProvider: FromResourceProvider<out LLMTokenCounter>,
        vararg features: LLMFeature
    ) : this(id, sharedModel, LLMType.OpenAI, features.toList(), featureDefinitions,
        LLMProfileMetadata(tokenCounterProvider, tokenLimit, maxOutputTokens, OpenAIPricing.credits(id)!!), false)

    /**
     * Delegates with OpenAILLMTokenCounter as the counter and spreads the vararg features back
     * out.
     */
    private constructor(
        id: LLMProfileID,
        sharedModel: String,
        tokenLimit: Int,
        maxOutputTokens: Int?,
        featureDefinitions: FeatureDefinitions,
        vararg features: LLMFeature
    ) : this(id, sharedModel, tokenLimit, maxOutputTokens, featureDefinitions, OpenAILLMTokenCounter, *features)

    companion object {
        // Built on first access, which also initializes every listed object. Order matters because
        // get returns the first match.
        val all: List<LLMProfile> by lazy {
            listOf<OpenAILLMProfile>(
                Chat.ChatGPT,
                Chat.GPT4,
                Chat.GPT4_32k,
                Chat.GPT4Turbo,
                Chat.GPT4o,
                Chat.GPT4o_1120,
                Chat.GPT4oMini,
                Chat.ChatGPT16k,
                Chat.O1,
                Chat.O1Mini,

                Completion.InstructGPT,
                Embedding.Ada,
                Embedding.Small,
                Embedding.Large,

                DeprecatedOpenAILLMProfile.GPT4o,
                DeprecatedOpenAILLMProfile.GPT4Turbo,
                DeprecatedOpenAILLMProfile.GPT4_32k,
                DeprecatedOpenAILLMProfile.ChatGPT_0125
            )
        }

        // Returns null when no listed profile has the id.
        operator fun get(id: LLMProfileID): LLMProfile? {
            return all.firstOrNull { it.id == id }
        }
    }
}
