/*
 * Parses markdown text in the GitHub flavour and rewrites the tree so that each code span whose
 * inner text starts with `GoToAction id=` or `GoToSetting id=` becomes a GOTO_BUTTON node. The
 * tree is then walked depth first into an AnnotatedString.Builder, whose stack of styles nests
 * each node's style inside its parent's. A caller's custom function sees every node before the
 * default rendering and can take it over. The drawing helper renders with the default theme, and
 * inlineLink reads a custom link's parts from the same tree.
 */
package fleet.ai.frontend.markdown

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import elnovia.ElnoviaContext
import fleet.compose.theme.Theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.CompositeASTNode
import org.intellij.markdown.ast.LeafASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.parser.MarkdownParser

/** A Go-To button in a message: a code span that reads `GoToAction id=…` or `GoToSetting id=…`, its text the one TEXT child. */
val GOTO_BUTTON: IElementType = MarkdownElementType("GOTO_BUTTON")

/**
 * The anchor `^` ties the match to the start of the code span's inner text, after its backticks.
 */
private val gotoButtonText = Regex("^(GoToAction|GoToSetting) id=")

/**
 * The rewrite runs on the whole parsed tree, so the renderer and custom handlers see GOTO_BUTTON
 * nodes in place of matching code spans.
 */
private fun parseMarkdown(text: String): ASTNode = withGotoButtons(MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(text), text)

private fun withGotoButtons(node: ASTNode, text: String): ASTNode {
  if (node.type == MarkdownElementTypes.CODE_SPAN) {
    // Counts the opening backtick characters, and the same count is cut from the end. Example:
    // "`GoToAction id=x`" at offset 0 has 1 tick, so start is 1 and end is 16.
    val ticks = node.children.takeWhile { it.type == MarkdownTokenTypes.BACKTICK }.sumOf { it.endOffset - it.startOffset }
    val start = node.startOffset + ticks
    val end = node.endOffset - ticks
    // start < end skips empty spans, and the new leaf keeps the source offsets so its text can
    // still be read from `text`.
    if (start < end && gotoButtonText.containsMatchIn(text.substring(start, end))) {
      return CompositeASTNode(GOTO_BUTTON, listOf(LeafASTNode(MarkdownTokenTypes.TEXT, start, end)))
    }
  }
  // Composite nodes are rebuilt so that replacements deep in the tree are kept, while leaves are
  // returned unchanged.
  return if (node is CompositeASTNode) CompositeASTNode(node.type, node.children.map { withGotoButtons(it, text) }) else node
}

/** What a custom renderer of a node appends to. */
class MarkdownRenderScope internal constructor(val builder: AnnotatedString.Builder)

/**
 * The markdown text as styled text: headers and strong text bold, emphasis italic, code monospace on the snippet
 * background, links underlined and clickable, list bullets as dots. [custom] sees each node first and renders it
 * itself by returning true.
 */
fun markdownToAnnotatedString(text: String, theme: Theme = Theme.Default, custom: MarkdownRenderScope.(ASTNode) -> Boolean = { false }): AnnotatedString {
  val scope = MarkdownRenderScope(AnnotatedString.Builder())
  // The primary text colour is pushed before anything else, so every nested style applies over it.
  scope.builder.pushStyle(SpanStyle(color = theme[ThemeKeys.textPrimary]))
  scope.render(parseMarkdown(text), text, theme, custom)
  return scope.builder.toAnnotatedString()
}

private fun MarkdownRenderScope.render(node: ASTNode, text: String, theme: Theme, custom: MarkdownRenderScope.(ASTNode) -> Boolean) {
  // Returning true skips both the default rendering of the node and its children.
  if (custom(node)) return
  fun children(nodes: List<ASTNode> = node.children) = nodes.forEach { render(it, text, theme, custom) }
  // Each push is paired with a pop after the children, which keeps the style stack balanced across
  // siblings.
  fun styled(style: SpanStyle, nodes: List<ASTNode>) {
    builder.pushStyle(style)
    children(nodes)
    builder.pop()
  }
  val code = SpanStyle(fontFamily = FontFamily.Monospace, background = theme[ThemeKeys.aiSnippetEditorBackground])
  when (node.type) {
    MarkdownElementTypes.ATX_1, MarkdownElementTypes.ATX_2, MarkdownElementTypes.ATX_3,
    MarkdownElementTypes.ATX_4, MarkdownElementTypes.ATX_5, MarkdownElementTypes.ATX_6 ->
      styled(SpanStyle(fontWeight = FontWeight.Bold), node.children.filter { it.type != MarkdownTokenTypes.ATX_HEADER }.dropWhile { it.type == MarkdownTokenTypes.WHITE_SPACE })
    MarkdownTokenTypes.ATX_CONTENT -> children(node.children.dropWhile { it.type == MarkdownTokenTypes.WHITE_SPACE })
    // Drops the two delimiter tokens on each side (`**` or `__`). Emphasis drops one, and
    // strikethrough drops the two tildes.
    MarkdownElementTypes.STRONG -> styled(SpanStyle(fontWeight = FontWeight.Bold), node.children.drop(2).dropLast(2))
    MarkdownElementTypes.EMPH -> styled(SpanStyle(fontStyle = FontStyle.Italic), node.children.drop(1).dropLast(1))
    GFMElementTypes.STRIKETHROUGH -> styled(SpanStyle(textDecoration = TextDecoration.LineThrough), node.children.drop(2).dropLast(2))
    MarkdownElementTypes.CODE_SPAN -> {
      builder.pushStyle(code)
      // Every backtick at either end is trimmed, whatever the fence length, and the text inside is
      // appended unparsed.
      builder.append(text.substring(node.startOffset, node.endOffset).trim('`'))
      builder.pop()
    }
    MarkdownElementTypes.CODE_FENCE -> {
      // Only content tokens are kept, so the fence lines and the info string are left out. The
      // newlines between lines are put back by the join.
      val lines = node.children.filter { it.type == MarkdownTokenTypes.CODE_FENCE_CONTENT }.map { it.getTextInNode(text) }
      builder.pushStyle(code)
      builder.append(lines.joinToString("\n"))
      builder.pop()
    }
    MarkdownElementTypes.CODE_BLOCK -> {
      builder.pushStyle(code)
      // An indented block loses its common indentation.
      builder.append(node.getTextInNode(text).toString().trimIndent())
      builder.pop()
    }
    MarkdownElementTypes.INLINE_LINK -> {
      // The first and last children of the link text are its brackets. A missing label draws
      // nothing, though the link is still pushed.
      val label = node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }?.children?.drop(1)?.dropLast(1).orEmpty()
      val destination = node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }?.getTextInNode(text)?.toString().orEmpty()
      // The link annotation wraps the underlined label, and the final pop closes the link.
      builder.pushLink(LinkAnnotation.Url(destination))
      styled(SpanStyle(textDecoration = TextDecoration.Underline), label)
      builder.pop()
    }
    MarkdownElementTypes.AUTOLINK, GFMTokenTypes.GFM_AUTOLINK -> {
      // Angle brackets surround only the standard autolink form, and the GFM bare URL has none to
      // trim.
      val url = node.getTextInNode(text).toString().trim('<', '>')
      builder.pushLink(LinkAnnotation.Url(url))
      builder.pushStyle(SpanStyle(textDecoration = TextDecoration.Underline))
      builder.append(url)
      builder.pop()
      builder.pop()
    }
    // The bullet token's own text is never appended; a dot stands in for it. Any other leaf
    // appends its source text, and a GOTO_BUTTON node falls through to that branch, drawing its
    // plain text.
    MarkdownTokenTypes.LIST_BULLET -> builder.append("• ")
    else -> if (node.children.isEmpty()) builder.append(node.getTextInNode(text)) else children()
  }
}

/** The custom link ([InlineLinkInfo.isCustom]) this node is; null for any other node or link. */
fun ASTNode.inlineLink(content: String): InlineLinkInfo? {
  // Only inline links are read, and a link with no destination, or one InlineLinkInfo.isCustom
  // rejects, gives null.
  if (type != MarkdownElementTypes.INLINE_LINK) return null
  fun part(type: IElementType) = children.firstOrNull { it.type == type }?.getTextInNode(content)?.toString()
  val destination = part(MarkdownElementTypes.LINK_DESTINATION) ?: return null
  if (!InlineLinkInfo.isCustom(destination)) return null
  // The brackets are removed from the label and the quotes from the title. A missing label gives
  // "" and a missing title gives null.
  return InlineLinkInfo(part(MarkdownElementTypes.LINK_TEXT).orEmpty().removeSurrounding("[", "]"), destination, part(MarkdownElementTypes.LINK_TITLE)?.trim('"'))
}

/** The markdown text, drawn. */
@Composable
fun ElnoviaContext.simpleMarkdown(text: String) = UiText(markdownToAnnotatedString(text))
