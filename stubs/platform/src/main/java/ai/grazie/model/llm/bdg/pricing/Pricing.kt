// Stand-in for the LLM library's per-token pricing.
package ai.grazie.model.llm.bdg.pricing

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.mpp.money.Money

/** Price of one prompt token and of one generated token. */
data class LLMPerTokenPricing<M : Money>(val input: M, val output: M)

interface LLMPerTokenPricingProvider {
  fun credits(id: LLMProfileID): LLMPerTokenPricing<*>?
}

interface LLMPerTokenPricingProviderMoney<M : Money> : LLMPerTokenPricingProvider {
  fun money(id: LLMProfileID): LLMPerTokenPricing<M>?

  override fun credits(id: LLMProfileID): LLMPerTokenPricing<*>? = money(id)
}
