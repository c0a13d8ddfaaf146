/*
 * State update that replaces the text input with its cleared form from TextInputData.clear.
 */
package fleet.ai.frontend.attachments

import elnovia.model.components.TextInputData

object ClearTextInput : (TextInputData) -> TextInputData {
  override fun invoke(input: TextInputData) = input.clear()
}
