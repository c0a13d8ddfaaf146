// Stand-in for the LLM library's money type.
package ai.grazie.utils.mpp.money

import java.math.BigDecimal

interface Money {
  val amount: BigDecimal
}

/** An amount in dollars, written as a decimal that may group digits with underscores. */
data class Dollar(override val amount: BigDecimal) : Money {
  constructor(amount: String) : this(BigDecimal(amount.replace("_", "")))

  operator fun times(count: Int): Dollar = Dollar(amount * BigDecimal(count))

  companion object {
    val ZERO = Dollar(BigDecimal.ZERO)
  }
}
