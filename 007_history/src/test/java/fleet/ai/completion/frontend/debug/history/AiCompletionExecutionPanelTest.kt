/*
 * Renders AiCompletionExecutionPanel in a Compose UI test and checks its overview text, the order
 * of the suggestion steps, a step's markup colours and the empty case. The fixture has one
 * suggestion part at offset 8 and two filters, only one of which flags a range. It has no final
 * suggestion, so the overview reports that nothing was shown.
 */
package fleet.ai.completion.frontend.debug.history

import andel.text.Text
import andel.text.TextRange
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import elnovia.ElnoviaContext
import fleet.ai.completion.frontend.AiCompletionSuggestion
import fleet.frontend.LocalPluginScope
import fleet.kernel.changeBlocking
import fleet.kernel.plugins.PluginScope
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AiCompletionExecutionPanelTest {
  private val text = Text.fromString("val x = listOf(1, 2\n")
  /**
   * The part "listOf(1, 2" is 11 characters starting at offset 8, right after "val x = ", so it
   * covers 8 to 19 in the text.
   */
  private val suggestion = AiCompletionSuggestion(listOf(8L to "listOf(1, 2"))
  private val metadata = AiCompletionExecutionMetadata(
    sessionId = "s1",
    initialSuggestion = AiCompletionExecutionMetadata.Suggestion(suggestion, text),
    finalSuggestion = null,
    filtration = AiCompletionExecutionMetadata.Filtration(suggestion, text, listOf(
      AiCompletionExecutionMetadata.Filtration.Step("Not blank", emptyList()),
      AiCompletionExecutionMetadata.Filtration.Step("Balanced brackets", listOf(TextRange(14, 15))),
    )),
    rawRequest = "complete at 8",
  )
  /**
   * The entity is created in the database before composition, since the panel takes it as an
   * argument.
   */
  private val entity = changeBlocking { new(AiCompletionHistoryViewEntity) }

  @Test
  fun `the panel shows the overview, then the suggestion steps in order and a step's markup`() = runComposeUiTest {
    setContent {
      CompositionLocalProvider(LocalPluginScope provides PluginScope()) { ElnoviaContext().AiCompletionExecutionPanel(entity, metadata) }
    }
    onNodeWithText("Session: s1").assertExists()
    onNodeWithText("Filters: 2, with problems: 1").assertExists()
    // The raw request stays hidden until its toggle is clicked.
    onNodeWithText("Show raw request").performClick()
    onNodeWithText("complete at 8").assertExists()

    onNodeWithText("Suggestion").performClick()
    val steps = listOf("Initial suggestion", "Filters", "Not blank", "Balanced brackets", "Final suggestion")
    // Comparing the top edges with their sorted copy checks that the steps appear on screen in
    // list order.
    val tops = steps.map { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
    assertEquals(tops.sorted(), tops)
    // Before any step is picked, the tab shows its placeholder text.
    onNodeWithText("Here will be shown an AI completion suggestion").assertExists()

    onNodeWithText("Balanced brackets").performClick()
    val pixels = onRoot().captureToImage().toPixelMap()
    // Samples every second pixel in both directions, enough to catch the large highlight areas
    // while keeping the colour set small.
    val colors = (0 until pixels.width step 2).flatMap { x -> (0 until pixels.height step 2).map { y -> pixels[x, y] } }.toSet()
    assertTrue(SuggestionTabTextAttributeKeys.completion.background in colors)
    assertTrue(SuggestionTabTextAttributeKeys.error.background in colors)
  }

  @Test
  fun `without metadata the panel is empty`() = runComposeUiTest {
    setContent { ElnoviaContext().AiCompletionExecutionPanel(entity, null) }
    // With null metadata not even the Overview heading may appear.
    onNodeWithText("Overview").assertDoesNotExist()
  }
}
