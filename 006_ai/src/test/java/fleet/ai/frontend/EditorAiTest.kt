/*
 * Drives the editor's AI actions through the real editor view: Generate Code at a caret, Generate
 * Code over a selection, and Generate Documentation. editorOf makes a one-file workspace and opens
 * a Kotlin editor on it. generateCode renders that editor, runs the action, types the task into
 * the prompt field that appears and presses Enter. It then hands the code generation entity to a
 * review block once that entity exists. The review blocks check the document while the generation
 * is under review and then end it with Accept or Dismiss, which leave different text behind.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import andel.editor.Caret
import andel.editor.CaretPosition
import com.jetbrains.rhizomedb.entities
import elnovia.model.ActionContext
import elnovia.model.perform
import fleet.ai.frontend.actions.generateCodeAction
import fleet.ai.frontend.actions.generateDocumentationAction
import fleet.ai.frontend.editor.AiCodeGenerationEntity
import fleet.api.toFileAddress
import fleet.common.document.EditorEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.editorLayouts
import fleet.frontend.editor.openEditorView
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.rhizomedb.exists
import elnovia.ElnoviaContext
import fleet.frontend.editor.editorView
import fleet.frontend.editor.layout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class EditorAiTest {
  /**
   * Opens the file in an editor view and takes the editor of its only layout; single fails if the
   * view has no layout or more than one.
   */
  private fun editorOf(path: String, text: String): EditorEntity {
    val dir = AiTestHost.workspace(path to text)
    return runBlocking { openEditorView(dir.resolve(path).toFileAddress(), "kotlin") }.editorLayouts().single().editor
  }

  /**
   * Runs Generate Code in the editor's view, types [task] into its prompt and presses Enter, as the user does; then [review]
   * runs on the view with the generation under review.
   */
  private fun generateCode(editor: EditorEntity, task: String, review: ComposeUiTest.(AiCodeGenerationEntity) -> Unit) = runComposeUiTest {
    setContent { ElnoviaContext().editorView(editor.layout!!) }
    // The action finds the editor through lastEditorEntity, so the context maps that key to it;
    // perform must report that the action ran.
    assertTrue(ActionContext(mapOf(FleetDataKeys.lastEditorEntity to editor)).perform(generateCodeAction(AiTestHost.pluginScope)))
    // The prompt is the node with a set-text action, and the test waits up to ten seconds for it
    // to appear.
    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction()).performTextInput(task)
    onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    // The review starts only once exactly one generation entity points at this editor; until then
    // singleOrNull gives null to await.
    review(await { entities(AiCodeGenerationEntity.editorAttr, editor).singleOrNull() })
  }

  @Test
  fun `generate code opens a prompt at the caret, and the answer goes into the file for review`() {
    AiTestHost.licensed()
    val editor = editorOf("src/A.kt", "fun a() = 1\n")
    // One caret at offset 0 and no selection, so the generated code goes in before the existing
    // text, which therefore still ends the document.
    editor.editor.carets = listOf(Caret(CaretPosition(0)))
    generateCode(editor, "add a greeting") { generation ->
      // The model stand-in answers with its request, so the task shows in the generated code.
      assertTrue("Task: add a greeting" in editor.document.text.toString(), editor.document.text.toString())
      // With no selection nothing is replaced, so the original text kept for the review is empty.
      assertEquals("", generation.originalText)
      assertTrue(editor.document.text.toString().endsWith("fun a() = 1\n"))
      // Accept keeps the code and ends the review.
      onNodeWithText("Accept").performClick()
      // await polls until the block gives a non-null value, here until the generation entity is
      // gone.
      await { true.takeIf { !generation.exists() } }
      assertTrue("Task: add a greeting" in editor.document.text.toString())
    }
  }

  @Test
  fun `with a selection, generate code rewrites the selected text`() {
    AiTestHost.licensed()
    val editor = editorOf("src/C.kt", "val a = 1\nval b = 2\n")
    // val a = 1 plus its newline is 10 characters, so offset 10 starts the second line, and the
    // selection from 10 to 19 covers the nine characters val b = 2.
    editor.editor.carets = listOf(Caret(CaretPosition(10), 10, 19))
    generateCode(editor, "make it 3") { generation ->
      // The selection is kept for the review and replaced by the answer, which the stand-in makes of the request.
      assertEquals("val b = 2", generation.originalText)
      val text = editor.document.text.toString()
      // The first line stays untouched while the selected line is replaced, so the text no longer
      // ends with the old second line.
      assertTrue(text.startsWith("val a = 1\n") && "Code to rewrite:\nval b = 2\nTask: make it 3" in text && !text.endsWith("val b = 2\n"), text)
      // Dismiss puts the selected text back.
      onNodeWithText("Dismiss").performClick()
      // Polls until the text equals the starting text exactly.
      await { editor.document.text.toString().takeIf { it == "val a = 1\nval b = 2\n" } }
      // Dismiss also removes the generation entity.
      assertFalse(generation.exists())
    }
  }

  @Test
  fun `generate documentation writes a comment above the declaration under the caret`() {
    AiTestHost.licensed()
    val editor = editorOf("src/B.kt", "fun greet(name: String) = \"Hello, \$name\"\n")
    // Offset 5 lies inside the name greet, so the declaration under the caret is that function.
    editor.editor.carets = listOf(Caret(CaretPosition(5)))
    assertTrue(ActionContext(mapOf(FleetDataKeys.lastEditorEntity to editor)).perform(generateDocumentationAction(AiTestHost.pluginScope)))
    // The comment goes at the start of the file, above the declaration, and the declaration must
    // stay unchanged at the end.
    await { editor.document.text.toString().takeIf { it.startsWith("/**") } }
    assertTrue(editor.document.text.toString().endsWith("fun greet(name: String) = \"Hello, \$name\"\n"))
  }
}
