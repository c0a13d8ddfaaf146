package fleet.lang.intellij.frontend

import andel.editor.TransientEditor
import andel.operation.Operation
import andel.operation.plus
import andel.text.indentOfLine
import andel.text.textLines

import fleet.ast.AST
import fleet.ast.getActualAST
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.frontend.lang.enterHandler.EnterHandlerAdapter

open class JavaLikeEnterInMultilineCommentHandler(private val docCommentType: IElementType) : EnterHandlerAdapter() {
  protected open val shouldLineStartWithAsterisk: Boolean
    get() = true

  override suspend fun TransientEditor.doPreprocess(): Boolean {
    val ast: AST = getActualAST(this)!!
    val element = ast.root()

    val currentOffset = currentCaret.offset
    val leaf = element.leafByOffset(currentOffset) ?: element.leafByOffset(currentOffset - 1) ?: return false
    val comment = getWholeComment(leaf) ?: return false
    if (!comment.text.startsWith("/**")) return false

    if (currentOffset - comment.startOffset <= 2)
      return false // Comment prefix /** shouldn't be treated like a comment with content.

    val text = document.text.view()
    val lines = text.textLines()
    val caretLine = lines.atCharOffset(comment.startOffset)
    val lastLine = lines.atCharOffset(currentOffset)
    // Lines after the comment's opening line, up to and including the caret line; empty when the
    // caret is on the opening line.
    val linesAfterCaret = lines.subList(caretLine.lineNumber.toInt() + 1, lastLine.lineNumber.toInt() + 1)

    val isOneline = linesAfterCaret.isEmpty()
    val isEveryLineStartsWithAsterisk = linesAfterCaret.all { it.asCharSequence()[it.indentOfLine()] == '*' }
    val shouldCloseComment = if (linesAfterCaret.isEmpty()) {
      // Oneline comment body
      val commentText = comment.text
      val commentContent = commentText.subSequence(0, (currentOffset - comment.startOffset).toInt())
      if (!commentContent.startsWith("/*")) return false // Comment suffix */ shouldn't be treated like a comment with content.

      if (!commentText.endsWith("*/")) {
        // Complete the comment
        true
      } else if (commentText.length > 3000) {
        val nextRealTextLine = lastLine.next()
        if (nextRealTextLine == null) {
          true
        } else {
          nextRealTextLine.asCharSequence()[nextRealTextLine.indentOfLine()] != '*'
        }
      } else {
        val nestedCommentContent = commentText.subSequence((currentOffset - comment.startOffset).toInt(), commentText.length).dropLast(2)
        val nestedCommentFormat = nestedCommentContent.contains("/*")
        nestedCommentFormat
      }
    } else {
      false // Don't add */ to multiline comments, user implements this manually
    }

    // If the caret line has no '*', lastIndexOf gives -1, so this offset lies before the line and
    // the caret always counts as after it.
    val asteriskInsideOffset =
      lastLine.fromChar +
      lastLine.asCharSequence().lastIndexOf('*')

    val alignStar = shouldLineStartWithAsterisk && isEveryLineStartsWithAsterisk &&
                    (isOneline || currentOffset > asteriskInsideOffset) // Caret is after *
    val documentLength = document.text.charCount
    var operation = Operation.empty()
    if (alignStar) {
      operation += Operation.insertAt(currentOffset, "* ", documentLength)
    }

    val alignSpace = " ".repeat(
      lastLine.indentOfLine() + 1
    )

    // If comment is multiline, then comment shouldn't be closed immediately, because user wants to edit comment inside.
    if (shouldCloseComment) {
      operation += Operation.insertAt(
        offset = lastLine.toChar, // Insert after caret line
        text = "\n$alignSpace*/",
        totalDocumentLength = documentLength
      )
    }

    val shouldFixFormat = !shouldCloseComment &&
                          !comment.text.dropLastWhile { it == '/' || it == '*' || it == ' ' }.let {
                            it.isNotEmpty() &&
                            it.last() == '\n' // if we have already trailing \n, skip it
                          }

    if (shouldFixFormat) {
      operation += Operation.insertAt(
        offset = comment.endOffset - 2,
        text = "\n$alignSpace",
        totalDocumentLength = documentLength
      ) // Line with */
    }

    document.edit(operation)

    return true
  }

  protected open fun getWholeComment(element: SyntaxNode): SyntaxNode? =
    element.ancestors().firstOrNull { it.type == docCommentType }

  override suspend fun TransientEditor.doPostprocess() {
    postProcessEnterInJavaLikeDocComment(
      this,
      shouldLineStartWithAsterisk
    )
  }
}
