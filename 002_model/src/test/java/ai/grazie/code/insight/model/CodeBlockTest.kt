package ai.grazie.code.insight.model

import kotlin.test.Test
import kotlin.test.assertEquals

class CodeBlockTest {
  @Test
  fun `source code joins declaration and body at the declaration offset`() {
    val block = CodeBlock(CodeBlockType.FUNCTION, CodeElement("f", 14), CodeElement("fun f()", 10), CodeElement("{ g() }", 18))
    assertEquals(CodeElement("fun f() { g() }", 10), block.sourceCode)
  }

  @Test
  fun `source code without a body is the declaration alone`() {
    val block = CodeBlock(CodeBlockType.CLASS, null, CodeElement("class A", 3))
    assertEquals(CodeElement("class A", 3), block.sourceCode)
  }
}
