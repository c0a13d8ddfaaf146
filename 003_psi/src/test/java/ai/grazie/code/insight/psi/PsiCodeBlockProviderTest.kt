package ai.grazie.code.insight.psi

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockType
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import fleet.com.intellij.psi.CLikeTypes
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

private val source = """
  class A {
    fun f() { return 1 }
    /* fun hidden() {} */
    fun g() = 2
  }
""".trimIndent()

private class Files(private val files: Map<String, String>) : DocumentProvider<String, String> {
  override suspend fun charsByPath(path: String): CharSequence? = files[path]
}

private class KotlinBlocks(files: Files) : PsiCodeBlockProvider<String>(files) {
  override val parser = FleetPsiParser()
  override val ignoredTypes = TokenSet.create(CLikeTypes.BLOCK_COMMENT)
  override val matchedTypes = TokenSet.create(CLikeTypes.CLASS, CLikeTypes.FUNCTION)

  override fun extractCodeBlock(node: SyntaxNode): CodeBlock? {
    val type = if (node.type == CLikeTypes.CLASS) CodeBlockType.CLASS else CodeBlockType.FUNCTION
    val declaration = node.childrenToCodeElement { it.type != CLikeTypes.BLOCK } ?: return null
    return CodeBlock(type, node.getIdentifier(CLikeTypes.IDENTIFIER), declaration, node.findFirstChild(CLikeTypes.BLOCK)?.toCodeElement())
  }
}

class PsiCodeBlockProviderTest {
  private val provider = KotlinBlocks(Files(mapOf("A.kt" to source)))

  @Test
  fun `collects the blocks of the requested types from a parsed file`(): Unit = runBlocking {
    val functions = provider.collectCodeBlockSequence("A.kt") { it == CodeBlockType.FUNCTION }.toList()
    assertEquals(listOf("f", "g"), functions.map { it.identifier?.text })
    assertEquals(CodeElement("fun f() { return 1 }", source.indexOf("fun f")), functions[0].sourceCode)
    assertEquals(CodeElement("fun g() = 2", source.indexOf("fun g")), functions[1].sourceCode)

    val classes = provider.collectCodeBlockSequence("A.kt") { it == CodeBlockType.CLASS }.toList()
    assertEquals(listOf("A"), classes.map { it.identifier?.text })
  }

  @Test
  fun `a path with no document gives no blocks`(): Unit = runBlocking {
    assertEquals(emptyList(), provider.collectCodeBlockSequence("missing.kt") { true }.toList())
  }

  @Test
  fun `helpers use half-open ranges and walk up through ancestors`() {
    val root = parse2(FleetPsiParser(), "fun f() {}")
    val name = root.findLeaf(4)!!
    assertEquals("f", name.textAsStr)
    assertEquals("(", root.findLeaf(5)?.textAsStr)
    assertNull(root.findLeaf(10))
    assertTrue(5 isInside name.parent()!!)
    assertFalse(10 isInside root)
    assertTrue(name.isInside(name) && name.isInside(root) && !root.isInside(name))
    assertEquals(root, name.findRoot())
    assertTrue(name.isInheritorOfAny(TokenSet.create(CLikeTypes.FUNCTION)))
    assertFalse(null.isInheritorOfAny(TokenSet.create(CLikeTypes.FUNCTION)))
  }

  @Test
  fun `a node rejected by the filter is visited but not entered`() {
    val root = parse2(FleetPsiParser(), "fun f() { g() }")
    val visited = mutableListOf<String>()
    root.visitDescendants({ it.type != CLikeTypes.BLOCK }) { visited += it.type.toString() }
    assertTrue("BLOCK" in visited)
    assertFalse("LBRACE" in visited)
  }
}
