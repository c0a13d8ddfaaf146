/*
 * A no-argument function object that returns the result of createTextInputData each time it is
 * invoked.
 */
package fleet.ai.frontend.view

import elnovia.model.components.TextInputData
import elnovia.ui.components.createTextInputData

private object TextInputStateDefault : () -> TextInputData {
  override operator fun invoke(): TextInputData {
    return createTextInputData()
  }
}
