package fleet.ai.frontend.testspark.api

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.entities
import elnovia.ElnoviaContext
import elnovia.state
import fleet.kernel.byUidOrNull
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

/**
 * A test suite being written: its file, how the generation stands, the suite so far and what the answer said after
 * it. With [mayShowChatDiffButton], a button shows the suite of the previous answer beside it.
 */
@Composable
fun ElnoviaContext.renderUnitTestGenerationChunk(chunk: ChatMessageChunk.UnitTestGenerationChunk, mayShowChatDiffButton: Boolean) {
  val suite = chunk.testSuiteEntityId.byUidOrNull() as TestSuiteEntity?
  val document = entities(TestSuiteDocumentEntity.TestSuiteEntityIdAttr, chunk.testSuiteEntityId).firstOrNull()?.document
  val showPrevious = state { false }
  Column {
    UiText(chunk.unitTestTestFileName, style = TextStyleKeys.defaultSemiBold)
    val state = chunk.generationState
    when {
      state.error != null -> UiText(state.error, color = theme[ThemeKeys.textSecondary])
      !isGenerationCompleted(state) -> UiText("Generating tests…", color = theme[ThemeKeys.textSecondary])
    }
    document?.let { UiText(it.text.toString(), style = TextStyleKeys.code) }
    if (mayShowChatDiffButton && suite != null && isGenerationCompleted(state)) {
      Button(text = if (showPrevious.value) "Hide Previous Version" else "Show Previous Version", onClick = { showPrevious.value = !showPrevious.value })
      if (showPrevious.value) UiText(suite.previousMessageSnippet, style = TextStyleKeys.code)
    }
    if (chunk.messageTail.isNotBlank()) UiText(chunk.messageTail)
  }
}
