/*
 * Tests the Enter assist in Kotlin text. Each input marks the caret with a bar character, which is
 * removed before editing and put back at the caret's new offset, so each expected string shows
 * both the text and where the caret lands. One test checks the whitespace aspect registration.
 */
package fleet.lang.intellij.frontend

import andel.editor.CaretPosition
import andel.editor.Document
import andel.editor.Editor
import andel.editor.moveCaret
import andel.text.Text
import fleet.ast.WhitespaceNodeAspect
import fleet.com.intellij.psi.TokenType
import fleet.frontend.editor.typing.pressEnter
import fleet.frontend.lang.WhitespaceNodeType
import fleet.frontend.lang.aspects.NodeAspects
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class DocCommentEnterTest {
  companion object {
    init {
      loadPlugin(IntellijLangPlugin())
    }
  }

  private fun enter(text: String): String = runBlocking {
    val editor = Editor(Document(Text.fromString(text.replace("|", ""))), "kotlin")
    editor.moveCaret(text.indexOf('|').toLong())
    editor.pressEnter()
    val result = editor.document.text.toString()
    result.substring(0, editor.currentCaret.offset.toInt()) + "|" + result.substring(editor.currentCaret.offset.toInt())
  }

  @Test
  fun `enter in an open doc comment continues it and closes it`() {
    // An unclosed doc comment keeps its two-space indent: the new line gets an asterisk under the
    // first one, and a closing line is added.
    assertEquals("  /** Says hello\n   * |\n   */\n  fun f() {}", enter("  /** Says hello|\n  fun f() {}"))
  }

  @Test
  fun `enter inside a closed doc comment adds an asterisk line`() {
    // In a closed comment, Enter adds only the asterisk line and no second closing.
    assertEquals("/**\n * One\n * |\n */", enter("/**\n * One|\n */"))
    assertEquals("/**\n * |\n */", enter("/**|\n */"))
    // Inside the opening /** the comment has no content yet: a plain line break.
    assertEquals("/*\n|* x */", enter("/*|* x */"))
  }

  @Test
  fun `enter outside comments is a plain line break`() {
    // Outside comments the new line is indented four spaces inside the braces, and the closing
    // brace moves below it.
    assertEquals("fun f() {\n    |\n}", enter("fun f() {|\n}"))
  }

  @Test
  fun `the whitespace node aspect is registered`() {
    assertSame(WhitespaceNodeType, NodeAspects.aspect(WhitespaceNodeAspect.Id, TokenType.WHITE_SPACE))
  }
}
