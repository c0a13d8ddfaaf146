/*
 * Runs the word actions through the action system on editors built from marked text and compares
 * the marked result. Each run sets the camel-hump setting, then stores the editor in a new
 * EditorEntity inside a change. It then performs the action in a context that holds that entity,
 * and the setting is reset after each test. isWordBoundary is also checked directly on hump, digit
 * and punctuation cases.
 */
package fleet.frontend.lang

import andel.editor.Editor
import elnovia.model.ActionContext
import elnovia.model.ActionId
import elnovia.model.Actions
import elnovia.model.CommonTrigger
import elnovia.model.perform
import elnovia.model.performAction
import fleet.common.document.EditorEntity
import fleet.common.settings.Settings
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.EditorSettingsKeys
import fleet.kernel.changeBlocking
import fleet.kernel.plugins.loadPlugin
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Loads the plug-in once for the tests of this module. */
internal val langPlugin by lazy { loadPlugin(LangPlugin()) }

class WordActionsTest {
  /**
   * Reading the lazy value loads the plugin once, so the action ids exist before Actions is
   * queried.
   */
  init {
    langPlugin
  }

  @AfterTest
  fun humpsOff() = Settings.reset(EditorSettingsKeys.honorCamelHumps)

  private fun run(action: String, marked: String, humps: Boolean = false): String {
    // The setting is set before the action runs, so the action reads the value for this call.
    Settings.set(EditorSettingsKeys.honorCamelHumps, humps)
    val editor = editorOf(marked)
    val entity = changeBlocking { new(EditorEntity) { it[EditorEntity.editorAttr] = editor } }
    // assertTrue requires perform to report that the action ran; the test without an editor
    // expects false.
    assertTrue(ActionContext(mapOf(FleetDataKeys.editorEntity to entity)).perform(Actions[ActionId(action)]!!))
    return editor.marked()
  }

  @Test
  fun `caret moves by words, or by humps when the setting says so`() {
    assertEquals("val fooBarBaz| = 1", run("MoveToNextWord", "val |fooBarBaz = 1"))
    // With humps the first boundary after 4 is 7, where o meets B.
    assertEquals("val foo|BarBaz = 1", run("MoveToNextWord", "val |fooBarBaz = 1", humps = true))
    // Backward from 13, the hump boundary between r and B is at 10.
    assertEquals("val fooBar|Baz = 1", run("MoveToPrevWord", "val fooBarBaz| = 1", humps = true))
    assertEquals("val [foo|]BarBaz = 1", run("MoveToNextWordWithSelection", "val |fooBarBaz = 1", humps = true))
    // Moving backward with selection leaves the caret at the selection start, 4, with the old
    // offset 13 as the other end.
    assertEquals("val [|fooBarBaz] = 1", run("MoveToPrevWordWithSelection", "val fooBarBaz| = 1"))
  }

  @Test
  fun `words are deleted backward and forward`() {
    assertEquals("val | = 1", run("DeleteWordBackward", "val fooBarBaz| = 1"))
    // With humps only "Baz", from 10 to 13, is deleted.
    assertEquals("val fooBar| = 1", run("DeleteWordBackward", "val fooBarBaz| = 1", humps = true))
    assertEquals("val |BarBaz = 1", run("DeleteWordForward", "val |fooBarBaz = 1", humps = true))
    // A selection is deleted as it stands, without extending it to word boundaries.
    assertEquals("val | = 1", run("DeleteWordForward", "val |[fooBarBaz] = 1"))
  }

  @Test
  fun `select word takes the word or hump, expand and shrink walk the syntax tree`() {
    assertEquals("val [fooBarBaz|] = 1", run("SelectWord", "val fooB|arBaz = 1"))
    assertEquals("val foo[Bar|]Baz = 1", run("SelectWord", "val fooB|arBaz = 1", humps = true))

    // Set directly because this test drives one editor through several actions instead of using
    // run.
    Settings.set(EditorSettingsKeys.honorCamelHumps, true)
    // The caret sits at 18 in "fooBarBaz", so the first expansion takes the hump 18..21, "Baz",
    // and the next takes the whole word 12..21.
    val editor = editorOf("fun f() { g(fooBar|Baz, 2) }")
    val entity = changeBlocking { new(EditorEntity) { it[EditorEntity.editorAttr] = editor } }
    val context = ActionContext(mapOf(FleetDataKeys.editorEntity to entity))
    val steps = listOf(
      "fun f() { g(fooBar[Baz|], 2) }",
      "fun f() { g([fooBarBaz|], 2) }",
      "fun f() { [g(fooBarBaz, 2)|] }",
      "fun f() [{ g(fooBarBaz, 2) }|]",
    )
    for (expected in steps) {
      context.performAction(CommonTrigger.ExpandSelection)
      assertEquals(expected, editor.marked())
    }
    // Shrinking replays the steps in reverse, skipping the current selection; each step pops one
    // entry that expansion pushed.
    for (expected in steps.reversed().drop(1)) {
      context.performAction(CommonTrigger.ShrinkSelection)
      assertEquals(expected, editor.marked())
    }
  }

  @Test
  fun `actions are not performed without an editor`() {
    assertFalse(ActionContext(emptyMap()).perform(Actions[ActionId("SelectWord")]!!))
  }

  @Test
  fun `hump boundaries split lower-upper changes and capital runs`() {
    val text = "parseHTTPServer2x_y"
    // Boundaries fall at 5 (e before H) and at 9 (P before S, since e follows); a digit is neither
    // case, so "r2" is no boundary.
    assertEquals(listOf(5, 9), (1 until text.length).filter { isWordBoundary(text, it, true) })
    // Without humps, letters, digits and underscore are all word chars, so no inner offset is a
    // boundary.
    assertEquals(emptyList(), (1 until text.length).filter { isWordBoundary(text, it, false) })
    assertEquals(listOf(1, 2, 3, 4), (1 until "a ( b".length).filter { isWordBoundary("a ( b", it, false) })
  }
}
