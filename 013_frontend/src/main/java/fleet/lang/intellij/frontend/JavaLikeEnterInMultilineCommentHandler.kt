package fleet.lang.intellij.frontend

import andel.editor.CaretPosition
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
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.enterHandler.EnterHandlerAdapter
import fleet.frontend.lang.typingAssist.legacyEnterHandler

open class JavaLikeEnterInMultilineCommentHandler(private val docCommentType: IElementType) : EnterHandlerAdapter() {
  protected open val shouldLineStartWithAsterisk: Boolean
    get() = true

  override suspend fun TransientEditor.doPreprocess(): Boolean {
    val ast: AST<*> = getActualAST(this)!!
    val element = ast.root()

    val currentOffset = currentCaret.offset
    val leaf = element.leafByOffset(currentOffset) ?: element.leafByOffset(currentOffset - 1) ?: return false
    val comment = getWholeComment(leaf) ?: return false
    if (!comment.text.startsWith("/**")) return false

    if (currentOffset - comment.startOffset <= 2)
      return false // Comment prefix /** shouldn't be treated like a comment with content.

    val text = document.text.view()
    val lines = text.textLines()
    val commentStartLine = lines.atCharOffset(comment.startOffset)
    val lastLine = lines.atCharOffset(currentOffset)
    // Lines after the comment's opening line, up to and including the caret line; empty when the
    // caret is on the opening line.
    val linesAfterCommentStart = lines.subList(commentStartLine.lineNumber.toInt() + 1, lastLine.lineNumber.toInt() + 1)

    val isOneline = linesAfterCommentStart.isEmpty()
    val isEveryLineStartsWithAsterisk = linesAfterCommentStart.all { it.asCharSequence()[it.indentOfLine()] == '*' }
    val shouldCloseComment = if (linesAfterCommentStart.isEmpty()) {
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
        nestedCommentContent.contains("/*")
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
        docLength = documentLength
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
        docLength = documentLength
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

fun TypingAssistsBuilder.enterInJavaLikeDocComment(
  docCommentTypes: Collection<IElementType>,
  shouldLineStartWithAsterisk: Boolean = true,
) {
  enter("java-like-enter-in-multiline-comment") {
    handler {
      // True means the comment was prepared here, so the legacy Enter and the indent fix-up run
      // and propagation stops.
      val shouldStopPropagation = tryPreProcessEnterInJavaLikeDocComment(this, shouldLineStartWithAsterisk) { node ->
        getWholeComment(node, docCommentTypes)
      }
      if (!shouldStopPropagation) {
        continuePropagation
      }
      else {
        legacyEnterHandler()
        postProcessEnterInJavaLikeDocComment(this, shouldLineStartWithAsterisk)
        stopPropagation
      }
    }
  }
}

private suspend fun tryPreProcessEnterInJavaLikeDocComment(
  editor: TransientEditor,
  shouldLineStartWithAsterisk: Boolean,
  wholeCommentGetter: (SyntaxNode) -> SyntaxNode?,
): Boolean {
  val ast = editor.getActualAST()!!
  val root = ast.root()
  val offset = editor.currentCaret.offset
  val commentNode: SyntaxNode = run {
    // at the very end of a node there may be no leaf at the caret offset, so look one char back
    val node = root.leafByOffset(offset) ?: root.leafByOffset(offset - 1) ?: return false
    wholeCommentGetter(node)
  } ?: return false
  if (!commentNode.text.startsWith("/**") || offset - commentNode.startOffset <= 2) {
    return false
  }
  val textLines = editor.document.text.view().textLines()
  val startCommentLine = textLines.atCharOffset(commentNode.startOffset)
  val currentLine = textLines.atCharOffset(offset)
  val intermediateAreInsideCommentLines = textLines.subList(startCommentLine.lineNumber.toInt() + 1, currentLine.lineNumber.toInt() + 1)
  val isSingleLineComment = intermediateAreInsideCommentLines.isEmpty()

  val linesBetweenStartCommentAndCaretStartWithAsterisk = intermediateAreInsideCommentLines.all {
    it.asCharSequence()[indentOfLine(it)] == '*'
  }

  val shouldCloseComment = if (intermediateAreInsideCommentLines.isNotEmpty()) {
    // we shouldn't try to close comment because lines between caret and start are already comment lines.
    false
  }
  else {
    val commentText = commentNode.text
    val currentPositionInComment = (offset - commentNode.startOffset).toInt()
    if (!commentText.subSequence(0, currentPositionInComment).startsWith("/*")) {
      return false
    }
    if (!commentText.endsWith("*/")) {
      true
    }
    else {
      // Long comments skip the substring scan and only check whether the next line already starts
      // with an asterisk.
      if (commentText.length > 3000) {
        val nextLineStartsWithAsterisk = currentLine.next()?.let { it.asCharSequence()[indentOfLine(it)] == '*' } ?: false
        !nextLineStartsWithAsterisk // if the next line already starts with an asterisk, don't close the comment
      }
      else {
        // /*... */<caret> (comment already ended somewhere in the middle of the line)
        // * ... */
        // or
        // /*|/
        // but not both
        commentText.subSequence(currentPositionInComment, commentText.length).dropLast(2).contains("/*")
      }
    }
  }

  // lastIndexOf gives -1 when the line has no asterisk, so this lands one before the line start
  // and any caret offset on the line is greater.
  val positionOfAsterisk = currentLine.fromChar + currentLine.asCharSequence().lastIndexOf('*')
  val shouldAddAsterisk = shouldLineStartWithAsterisk && linesBetweenStartCommentAndCaretStartWithAsterisk &&
                          (isSingleLineComment || offset > positionOfAsterisk)

  val totalLength = editor.document.text.charCount
  var operation = Operation.empty()
  if (shouldAddAsterisk) {
    operation += Operation.insertAt(offset, "* ", totalLength)
  }
  val indent = " ".repeat(indentOfLine(currentLine).toInt() + 1)
  if (shouldCloseComment) {
    operation += Operation.insertAt(currentLine.toChar, "\n" + indent + "*/", totalLength)
  }
  // ... */ <caret>
  if (!shouldCloseComment) {
    val commentText = commentNode.text
    val textBeforeClosing = commentText.dropLastWhile { it == '/' || it == '*' || it == ' ' }
    if (textBeforeClosing.isEmpty() || textBeforeClosing.last() != '\n') {
      operation += Operation.insertAt(commentNode.endOffset - 2, "\n" + indent, totalLength)
    }
  }
  editor.document.edit(operation)
  return true
}


private fun postProcessEnterInJavaLikeDocComment(editor : TransientEditor, shouldLineStartWithAsterisk: Boolean) {
  // Here we do two things:
  // 1. Adjust the indent. After Enter, the new line inside the comment gets a default indentation, e.g.
  // /**
  //   xxxx
  //  */
  //
  // But the lines are supposed to be aligned with the leading asterisks. So we modify the current line's indent by grabbing the indent from the previous line
  // /**
  //  * xxxx
  //  */
  //
  // 2. Move the caret after the leading asterisk, if there is one.
  val textLines = editor.document.text.view().textLines()
  val currentLine = textLines.atCharOffset(editor.currentCaret.offset)
  val previousLine = currentLine.prev()?.asCharSequence() ?: return
  val previousLineIndentSize = indentOfLine(previousLine)
  val isSecondLine = previousLine.subSequence(previousLineIndentSize).startsWith("/**")
  val startsWithAsterisk = currentLine.subSequence(indentOfLine(currentLine)).asCharSequence().startsWith("*")
  val previousLineIndent = previousLine.subSequence(0L, previousLineIndentSize).toString()
  val indent = previousLineIndent + (if (isSecondLine) " " else "")

  editor.document.edit(Operation.replaceAt(currentLine.fromChar,
                                           currentLine.subSequence(0L, indentOfLine(currentLine)).toString(),
                                           indent,
                                           editor.document.text.charCount))
  // The caret skips "* " only when the line starts with an asterisk, asterisks are enabled and the
  // previous line is not blank.
  val asteriskSpaceOffset = if (!startsWithAsterisk ||
                                !shouldLineStartWithAsterisk ||
                                previousLine.isBlank()) {
    0
  }
  else {
    2
  }
  editor.multiCaret.moveCarets(listOf(editor.currentCaret.move(CaretPosition(currentLine.fromChar + indent.length + asteriskSpaceOffset))))
}

private fun getWholeComment(node: SyntaxNode, docCommentTypes: Collection<IElementType>): SyntaxNode? {
  return node.ancestors().firstOrNull {
    docCommentTypes.contains(it.type)
  }
}
