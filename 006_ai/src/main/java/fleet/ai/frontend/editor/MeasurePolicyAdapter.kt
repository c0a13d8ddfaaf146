/*
 * Wraps a measure lambda as a MeasurePolicy whose equality and hash follow the wrapped lambda.
 */
package fleet.ai.frontend.editor

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a lambda to a [MeasurePolicy]; adapters wrapping the same lambda are equal.
 */
internal class MeasurePolicyAdapter(
  private val function: MeasureScope.(List<Measurable>, Constraints) -> MeasureResult,
) : MeasurePolicy, FunctionAdapter {
  /**
   * Calls the lambda with this MeasureScope as its receiver.
   */
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult = function(measurables, constraints)

  override fun getFunctionDelegate(): Function<*> = function

  /**
   * Also equal to any other MeasurePolicy that implements FunctionAdapter with the same delegate,
   * not only to instances of this class.
   */
  override fun equals(other: Any?): Boolean =
    other is MeasurePolicy && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

  /**
   * Hashes the delegate, so adapters that are equal also hash alike.
   */
  override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
