/*
 * Looks up the per-token dollar prices for a known OpenAI profile ID and returns them as two
 * amounts per model; each model has its own pair. Both amounts are per single token, so GPT4o at
 * 0.000_0025 and 0.000_01 costs 0.0025 and 0.01 dollars per 1,000 tokens.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricing
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricingProvider
import ai.grazie.model.llm.bdg.pricing.LLMPerTokenPricingProviderMoney
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs.Chat
import ai.grazie.model.llm.profile.OpenAIProfileIDs.Completion
import ai.grazie.model.llm.profile.OpenAIProfileIDs.Embedding
import ai.grazie.utils.mpp.money.Dollar

object OpenAIPricing : LLMPerTokenPricingProvider, LLMPerTokenPricingProviderMoney<Dollar> {
    /**
     * Only the IDs listed here get pricing. Any other ID falls to the else branch and yields null,
     * so callers must cope with a missing price.
     */
    override fun money(id: LLMProfileID): LLMPerTokenPricing<Dollar>? = when (id) {
        Chat.GPT4 -> LLMPerTokenPricing(
            Dollar("0.000_03"),
            Dollar("0.000_06")
        )
        Chat.GPT4Turbo -> LLMPerTokenPricing(
            Dollar("0.000_01"),
            Dollar("0.000_03")
        )
        Chat.GPT4o -> LLMPerTokenPricing(
            Dollar("0.000_0025"),
            Dollar("0.000_01")
        )
        // GPT4o_1120 repeats the GPT4o amounts exactly, so a change to one must be mirrored by
        // hand in the other.
        Chat.GPT4o_1120 -> LLMPerTokenPricing(
            Dollar("0.000_0025"),
            Dollar("0.000_01")
        )
        Chat.GPT4oMini -> LLMPerTokenPricing(
            Dollar("0.000_000_15"),
            Dollar("0.000_000_6")
        )
        Chat.GPT4_32k -> LLMPerTokenPricing(
            Dollar("0.000_06"),
            Dollar("0.000_12")
        )
        Completion.InstructGPT -> LLMPerTokenPricing(
            Dollar("0.000_0015"),
            Dollar("0.000_002")
        )
        Chat.ChatGPT -> LLMPerTokenPricing(
            Dollar("0.000_000_5"),
            Dollar("0.000_0015")
        )
        // ChatGPT16k repeats the ChatGPT amounts exactly.
        Chat.ChatGPT16k -> LLMPerTokenPricing(
            Dollar("0.000_000_5"),
            Dollar("0.000_0015")
        )
        Chat.O1 -> LLMPerTokenPricing(
            Dollar("0.000_015"),
            Dollar("0.000_06")
        )
        Chat.O1Mini -> LLMPerTokenPricing(
            Dollar("0.000_003"),
            Dollar("0.000_012")
        )
        // Embedding profiles use Dollar.ZERO as the second amount; only the first amount carries a
        // price.
        Embedding.Ada -> LLMPerTokenPricing(
            Dollar("0.000_000_1"),
            Dollar.ZERO
        )
        Embedding.Small -> LLMPerTokenPricing(
            Dollar("0.000_000_02"),
            Dollar.ZERO
        )
        Embedding.Large -> LLMPerTokenPricing(
            Dollar("0.000_000_13"),
            Dollar.ZERO
        )
        else -> null
    }
}
