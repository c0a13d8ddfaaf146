package fleet.frontend.lang

import fleet.common.settings.Settings
import fleet.frontend.editor.editorconfig.CommonTypingSettingsKeys
import fleet.frontend.editor.typing.pressBackspace
import fleet.frontend.editor.typing.pressEnter
import fleet.frontend.editor.typing.typeChar
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class TypingAssistsTest {
  init {
    langPlugin
  }

  @AfterTest
  fun defaults() = Settings.reset(CommonTypingSettingsKeys.autoCloseBrace)

  /** Types the keys (\n is Enter, \b is Backspace) and gives the marked result. */
  private fun type(marked: String, keys: String): String = runBlocking {
    val editor = editorOf(marked)
    for (key in keys) when (key) {
      '\n' -> editor.pressEnter()
      '\b' -> editor.pressBackspace()
      else -> editor.typeChar(key.toString())
    }
    editor.marked()
  }

  @Test
  fun `braces close, are stepped over, and embrace a selection`() {
    assertEquals("g(|)", type("g|", "("))
    assertEquals("g(x)|", type("g|", "(x)"))
    assertEquals("g([{|}])", type("g|", "([{"))
    assertEquals("a ([x|]) b", type("a [x|] b", "("))
    // Before an identifier the brace stays alone.
    assertEquals("(|g", type("|g", "("))
    Settings.set(CommonTypingSettingsKeys.autoCloseBrace, "false")
    assertEquals("g(|", type("g|", "("))
  }

  @Test
  fun `closing braces reindent the block they close`() {
    assertEquals("fun f() {\n    g()\n}|", type("fun f() {\n    g()\n    |", "}"))
  }

  @Test
  fun `quotes close, are stepped over, and embrace a selection`() {
    assertEquals("val s = \"|\"", type("val s = |", "\""))
    assertEquals("val s = \"ab\"|", type("val s = |", "\"ab\""))
    assertEquals("f(\"[x|]\")", type("f([x|])", "\""))
    assertEquals("f(['x'|])", type("f([\"x\"|])", "'"))
    // An escaped quote inside a literal is typed as it is.
    assertEquals("\"a\\\"|\"", type("\"a\\|\"", "\""))
  }

  @Test
  fun `triple quotes open as a pair and backspace takes one quote`() {
    assertEquals("val s = \"\"\"|\"\"\"", type("val s = |", "\"\"\""))
    assertEquals("val s = \"\"|\"\"\"", type("val s = |", "\"\"\"\b"))
  }

  @Test
  fun `enter breaks a string literal in two`() {
    assertEquals("  val s = \"ab\" +\n  \"|cd\"", type("  val s = \"ab|cd\"", "\n"))
    // Right after the opening quote there is nothing to break: a plain line break.
    assertEquals("  val s = \"\n  |abcd\"", type("  val s = \"|abcd\"", "\n"))
  }
}
