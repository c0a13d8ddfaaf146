// Stand-in for the LLM library's profiles: a model's id, type, features, definitions and metadata.
package ai.grazie.model.llm.profile

import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricing
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.utils.mpp.FromResourceProvider

@kotlinx.serialization.Serializable
data class LLMProfileID(val id: String)

enum class LLMFeature { Chat, Completion, Embedding }

class LLMProfileMetadata(
  val tokenCounterProvider: FromResourceProvider<out LLMTokenCounter>,
  val tokenLimit: Int,
  val maxOutputTokens: Int?,
  val pricing: LLMPerTokenPricing<*>,
)

open class LLMProfile(
  val id: LLMProfileID,
  val type: LLMType,
  val features: List<LLMFeature>,
  val featureDefinitions: FeatureDefinitions,
  val metadata: LLMProfileMetadata?,
  val deprecated: Boolean,
) {
  override fun toString(): String = id.id
}

// Ids are fields, so that the capitalised aliases the pricing table uses sit beside them.
object OpenAIProfileIDs {
  object Chat {
    @JvmField val chatGPT = LLMProfileID("openai-chat-gpt")
    @JvmField val ChatGPT = chatGPT
    @JvmField val chatGPT_0125 = LLMProfileID("openai-chat-gpt-0125")
    @JvmField val chatGPT16k = LLMProfileID("openai-chat-gpt-16k")
    @JvmField val ChatGPT16k = chatGPT16k
    @JvmField val GPT4 = LLMProfileID("openai-gpt-4")
    @JvmField val GPT4_32k = LLMProfileID("openai-gpt-4-32k")
    @JvmField val GPT4Turbo = LLMProfileID("openai-gpt-4-turbo")
    @JvmField val GPT4o = LLMProfileID("openai-gpt-4o")
    @JvmField val GPT4o_1120 = LLMProfileID("openai-gpt-4o-1120")
    @JvmField val GPT4oMini = LLMProfileID("openai-gpt-4o-mini")
    @JvmField val o1 = LLMProfileID("openai-o1")
    @JvmField val O1 = o1
    @JvmField val o1Mini = LLMProfileID("openai-o1-mini")
    @JvmField val O1Mini = o1Mini
  }

  object Completion {
    @JvmField val instructGPT = LLMProfileID("openai-instruct-gpt")
    @JvmField val InstructGPT = instructGPT
  }

  object Embedding {
    @JvmField val ada = LLMProfileID("openai-embedding-ada")
    @JvmField val Ada = ada
    @JvmField val small = LLMProfileID("openai-embedding-3-small")
    @JvmField val Small = small
    @JvmField val large = LLMProfileID("openai-embedding-3-large")
    @JvmField val Large = large
  }
}
