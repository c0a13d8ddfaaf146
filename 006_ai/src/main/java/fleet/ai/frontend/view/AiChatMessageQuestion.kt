/*
 * Renders a chat question chunk as its prompt text followed by one toggle button per offered
 * answer. If the recorded answer is not among the offered ones, it gets its own button. The
 * question's recorded answer drives each button's selected state and checkmark. Clicking launches
 * a coroutine in the plugin scope that stores the chosen answer into the question chunk, but only
 * for chunked messages.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.internal.ChatChunkedEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.functions.setAnswerIntoQuestionChunk
import fleet.compose.theme.components.ToggleButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKeys
import fleet.frontend.localPluginScope

import kotlinx.coroutines.launch

import elnovia.ElnoviaContext
import elnovia.ui.core.boundary

@Composable
fun ElnoviaContext.renderQuestion(message: ChatComponentEntity, question: ChatMessageChunk.Function.Question) =
  boundary {
    // One modifier instance gives every option button, including the extra one, the same 6dp gap
    // below it.
    val optionBoxModifier = Modifier.padding(bottom = 6.dp)
    Column {
      UiText(question.question, paragraphStyle = NoriaParagraphStyle.multiline)
      Spacer(Modifier.height(12.dp))
      Column {
        question.answers.forEachIndexed { index, answer ->
          Box(optionBoxModifier) {
            OptionItem(message, question, answer)
          }
        }

        // an answer that is not one of the offered variants is still shown
        if (question.answer != null && !question.answers.contains(question.answer)) {
          Box(optionBoxModifier) {
            OptionItem(message, question, question.answer)
          }
        }
      }
    }
  }


@Composable
private fun ElnoviaContext.OptionItem(
  message: ChatComponentEntity,
  question: ChatMessageChunk.Function.Question,
  answer: String
) {
  // The scope is read while composing, because the click handler runs outside composition and
  // needs it to launch.
  val fleetScope = getCurrent(localPluginScope)
  // Once any answer is recorded, or the message is finished, every button is disabled, so the
  // choice cannot be changed here.
  ToggleButton(
    text = answer,
    selected = question.answer == answer,
    icon = IconKeys.checkmark.takeIf { question.answer == answer },
    enabled = message.finished == false && question.answer == null,
    onClick = {
      if (message is ChatChunkedEntity) {
        // The write runs in a launched coroutine, so the click handler returns without waiting for
        // it.
        fleetScope.launch {
          setAnswerIntoQuestionChunk(message, question, answer)
        }
      }
    }
  )
}
