/*
 * Base OpenAI profile that adds the sharedModel name and hands all other fields unchanged to
 * LLMProfile.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.LLMProfileMetadata

/**
 * Declared open so the sealed catalogue class can extend it.
 */
open class OpenAILLMProfileBase(
    id: LLMProfileID,
    val sharedModel: String,
    type: LLMType,
    features: List<LLMFeature>,
    featureDefinitions: FeatureDefinitions,
    metadata: LLMProfileMetadata?,
    deprecated: Boolean
) : LLMProfile(id, type, features, featureDefinitions, metadata, deprecated)
