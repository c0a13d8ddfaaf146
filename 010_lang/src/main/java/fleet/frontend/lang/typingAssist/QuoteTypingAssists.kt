/*
 * Implements typing assists for quotes: auto-closing a typed quote, completing and stepping over
 * triple quotes, trimming surplus quotes on backspace, wrapping a selection in quotes, and
 * breaking a string literal across lines. Each builder extension declares a char or backspace
 * assist with input and selection filters and, for some, a setting condition. Each handler reads
 * the caret, the text and the current syntax tree, then returns stopPropagation when it consumed
 * the keystroke or continuePropagation to let other assists and default typing run. Where a
 * handler edits and then decides more, it fetches the syntax tree, caret offset and text again
 * first.
 */
package fleet.frontend.lang.typingAssist

import andel.editor.TransientEditor
import andel.editor.deleteBeforeCaret
import andel.editor.handleDefaultTyping
import andel.editor.insert
import andel.editor.moveCaret
import andel.editor.moveCaretRelatively
import andel.operation.Operation
import andel.operation.compose
import andel.operation.plus
import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence
import andel.text.shiftBackward

import fleet.ast.AST
import fleet.ast.getActualAST
import fleet.ast.getTextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.getLength
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.frontend.editor.editorconfig.CommonTypingSettingsKeys
import fleet.frontend.editor.editorconfig.CommonTypingSettingsValues
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.indent.desiredIndent
import fleet.frontend.lang.indent.getIndenter
import fleet.frontend.lang.quoteHandler.QuoteHandler
import fleet.frontend.lang.quoteHandler.getClosingQuote
import fleet.frontend.lang.quoteHandler.getQuoteHandlers
import fleet.frontend.lang.quoteHandler.isClosingQuote
import fleet.frontend.lang.quoteHandler.isInsideLiteral
import fleet.frontend.lang.quoteHandler.isOpeningQuote
import fleet.frontend.lang.quoteHandler.missingClosingQuote

/**
 * Applies only to a bare caret, and only when autoCloseQuotes is "true" or unset; the keystroke is
 * consumed only if tryAutoinsertPairQuote reports that it handled the quote.
 */
fun TypingAssistsBuilder.autoCloseQuote(quoteSymbols: String = "\"\'`") {
  char("auto-close-quote($quoteSymbols)") {
    inputFilter = quoteSymbols
    selectionFilter = onlyCaret
    condition(
      equals(CommonTypingSettingsKeys.autoCloseQuotes, or("true", null)),
    )
    handler {
      return@handler if (tryAutoinsertPairQuote(this, it.input))
        stopPropagation
      else
        continuePropagation
    }
  }
}

/**
 * Counts the quote runs directly before and after the caret and decides from them and the leaf at
 * the caret. When it stops propagation, its own insert replaces default typing, so any inserted
 * quotes include the typed one.
 */
fun TypingAssistsBuilder.autoCloseTrippleQuotes(quoteSymbol: Char, escapeSymbol: Char = '\\') {
  char("auto-close-triple-quote($quoteSymbol)") {
    inputFilter = quoteSymbol.toString()
    selectionFilter = onlyCaret
    handler {
      val offset = currentCaret.offset.toInt()
      val sequence = document.text.view().charSequence()

      var countOfQuotesBefore = 0
      // getOrNull(-1) yields null, so reaching the start of the text ends the scan.
      for (index in (offset - 1) downTo -1) {
        val prevSymbol = sequence.getOrNull(index) ?: break
        // A quote run preceded by the escape symbol is escaped text, so the assist steps aside.
        if (prevSymbol == escapeSymbol)
          return@handler continuePropagation
        if (prevSymbol != quoteSymbol)
          break
        countOfQuotesBefore++
      }
      var countOfQuotesAfter = 0
      while (true) {
        val nextSymbol = sequence.getOrNull(offset + countOfQuotesAfter) ?: break
        if (nextSymbol != quoteSymbol)
          break
        countOfQuotesAfter++
      }
      // Fewer than two quotes before the caret cannot become a triple quote.
      if (countOfQuotesBefore < 2)
        return@handler continuePropagation

      val syntaxTree = getActualAST(this)
      val root = syntaxTree?.root()
      // Falls back to the last leaf when no leaf is found at the caret, such as at the end of the
      // text.
      val leafNode = root?.let { it.leafByOffset(currentCaret.offset) ?: it.lastLeaf() }
      if (leafNode != null && leafNode.startOffset == offset.toLong()) {
        val leftLeaf = leafNode.leafLeft()
        // The left leaf starts further back than the quote run, so those quotes belong to a longer
        // token. Example: two quotes, left leaf starting five characters back, 5 > 2, so default
        // typing handles it.
        val shiftInsertLeave =
          leftLeaf != null && (offset - leftLeaf.startOffset > countOfQuotesBefore)
        if (shiftInsertLeave)
          return@handler continuePropagation
      }

      // A leaf that starts before the quote run and covers the run after the caret means the caret
      // is inside one token, so the assist yields.
      if (leafNode != null && leafNode.startOffset < offset - countOfQuotesBefore && leafNode.endOffset >= offset + countOfQuotesAfter) {
        continuePropagation
      }
      else if (countOfQuotesBefore == 2 && countOfQuotesAfter == 0) {
        insert(currentCaret.offset, "$quoteSymbol$quoteSymbol$quoteSymbol$quoteSymbol")
        moveCaret(offset + 1L)
        stopPropagation
      }
      else if (countOfQuotesBefore > 2 && countOfQuotesAfter == countOfQuotesBefore) {
        insert(currentCaret.offset, "$quoteSymbol$quoteSymbol")
        moveCaret(offset + 1L)
        stopPropagation
      }
      else if (countOfQuotesBefore > 2 && countOfQuotesAfter > 0) {
        moveCaret(offset + 1L)
        stopPropagation
      }
      else continuePropagation
    }
  }
}

/**
 * Handles two cases: a leaf of at least three quotes just before a separate three-quote leaf, and
 * a caret inside one leaf whose text ends with six quote symbols. In both it calls
 * deleteBeforeCaret(1) and stops. Otherwise it yields.
 */
fun TypingAssistsBuilder.backspaceTripleQuotes(quoteSymbol: Char) {
  backspace("backspace-triple-quote($quoteSymbol)") {
    handler {
      val syntaxTree = getActualAST(this)
      val root = syntaxTree?.root()
      val beforeLeafNode = root?.leafByOffset(currentCaret.offset - 1)
      val afterLeafNode = root?.leafByOffset(currentCaret.offset)

      if (beforeLeafNode != null && beforeLeafNode.getLength() >= 3) {
        if (beforeLeafNode.text.all { it == quoteSymbol } && afterLeafNode != null && afterLeafNode.getLength() == 3L) {
          if (afterLeafNode.text.all { it == quoteSymbol } && !beforeLeafNode.getTextRange().contains(afterLeafNode.getTextRange())) {
            deleteBeforeCaret(1)
            return@handler stopPropagation
          }
        }
      }

      // If both leaves are null, the offsets compare equal, but the `== true` check below fails,
      // so nothing is deleted.
      if (beforeLeafNode?.startOffset == afterLeafNode?.startOffset && beforeLeafNode?.endOffset == afterLeafNode?.endOffset) {
        if (beforeLeafNode?.text?.endsWith(quoteSymbol.toString().repeat(6)) == true) {
          deleteBeforeCaret(1)
          return@handler stopPropagation
        }
      }
      return@handler continuePropagation
    }
  }
}

/**
 * Applies only when there is a selection and the embrace setting is yes or unset.
 */
fun TypingAssistsBuilder.embraceQuotes(quoteSymbols: String = "\"\'`") {
  char("embrace-quotes($quoteSymbols)") {
    inputFilter = quoteSymbols
    selectionFilter = onlySelection
    condition(
      equals(CommonTypingSettingsKeys.embrace, or(CommonTypingSettingsValues.yes, null))
    )
    handler {
      embraceSelectionWithQuotes(this, currentCaret.selection, it.input, quoteSymbols)
      stopPropagation
    }
  }
}

private fun embraceSelectionWithQuotes(editor: TransientEditor, selection: TextRange, typed: String, quoteSymbols: String) {
  val leftSymbolOffset = selection.start
  // The last character inside the selection, not the end offset.
  val rightSymbolOffset = selection.end - 1
  val leftSymbol = editor.document.text.view().charSequence(leftSymbolOffset, leftSymbolOffset + 1)[0]
  val rightSymbol = editor.document.text.view().charSequence(rightSymbolOffset, selection.end)[0]
  // if the selection is already wrapped in a quote pair - replace it with our quote, else insert on both sides
  if (leftSymbol == rightSymbol && selection.length > 1 && leftSymbol in quoteSymbols) {
    // Both replacements keep the text length, so each is built against the same char count.
    // Example: selected `'abc'` plus a typed `"` gives `"abc"`.
    val operation = Operation.replaceAt(leftSymbolOffset, leftSymbol.toString(), typed, editor.document.text.charCount).compose(
      Operation.replaceAt(rightSymbolOffset, rightSymbol.toString(), typed, editor.document.text.charCount)
    )
    editor.document.edit(operation)
  } else {
    val afterRightSymbolOffset = selection.end
    // Inserting at the end first leaves the start offset valid. The second insert sees a text one
    // character longer, which matches a single typed character. Example: selected `abc` plus `'`
    // gives `'abc'`.
    val operation = Operation.insertAt(afterRightSymbolOffset, typed, editor.document.text.charCount).compose(
      Operation.insertAt(leftSymbolOffset, typed, editor.document.text.charCount + 1)
    )
    editor.document.edit(operation)
  }
}

/**
 * Returns false to leave the keystroke to default typing. Returns true after stepping over a
 * closing quote or typing the quote itself, whether or not a closing quote follows.
 */
private suspend fun tryAutoinsertPairQuote(editor: TransientEditor, typed: String): Boolean {
  val quoteHandlers = getQuoteHandlers(editor.document)
  var ast = getActualAST(editor)
  var text = editor.document.text
  var offset = editor.currentCaret.offset
  if (isTypingEscapeQuote(offset, text, quoteHandlers, ast))
    return false

  // Typing the closing quote already at the caret just moves past it.
  if (offset < text.charCount && text.view().charSequence().getAbsolute(offset).toString() == typed && isClosingQuote(quoteHandlers, offset, text, ast)) {
      editor.moveCaretRelatively(1)
      return true
  }

  // Past offset 1, a preceding identical quote means no pair is opened here.
  if (offset > 1) {
    val prevSymbol = text.view().charSequence().getAbsolute(offset - 1)
    if (prevSymbol.toString() == typed)
      return false
  }
  editor.handleDefaultTyping(typed)
  // the document was edited, so the syntax tree, caret offset and text are taken again
  ast = getActualAST(editor)
  offset = editor.currentCaret.offset
  text = editor.document.text
  if (isOpeningQuote(quoteHandlers, offset - 1, text, ast)
      && missingClosingQuote(quoteHandlers, offset - 1, text, ast)) {
    // The pair closes only at the end of the text or before a non-identifier character, so typing
    // a quote right before `abc` adds no closing quote.
    val followedBySymbol = offset == text.charCount || !Character.isUnicodeIdentifierPart(text.view().charSequence().getAbsolute(offset))
    if (followedBySymbol) {
      editor.document.edit(
        Operation.insertAt(
          offset,
          getClosingQuote(quoteHandlers, offset - 1, text, ast),
          editor.document.text.charCount
        )
      )
    }
  }
  return true
}

private fun isTypingEscapeQuote(offset: Long, text: Text, quoteHandler: List<QuoteHandler>, ast: AST<*>?): Boolean {
  if (offset == 0L)
    return false
  val offsetSlash = shiftBackward(text, offset - 1, '\\')
  // The backslash count is taken from the offset shiftBackward returns. An odd count means the
  // typed quote is escaped, which matters only inside a literal.
  val slashCount = offset - offsetSlash - 1
  return slashCount % 2 != 0L && isInsideLiteral(quoteHandler, offset, text, ast)
}

/**
 * Breaks the string literal at the caret: inserts the closing quote, ` +`, a line break and the opening quote,
 * optionally wrapping the leaf under the caret in parentheses, then indents the new line.
 * Returns `false` if the caret is at the start of the leaf.
 */
suspend fun TransientEditor.tryBreakString(underCaretLeaf: SyntaxNode, openQuoteSymbol: String = "\"", closeQuoteSymbol: String = "\"", embraceWithParenth: Boolean = false): Boolean {
  val offset = currentCaret.offset
  if (offset == underCaretLeaf.startOffset)
    return false
  var edits = Operation.empty()
  val docLength = document.text.charCount
  var offsetIncrement = 0
  if (embraceWithParenth) {
    // All operations use the pre-edit length and offsets and are joined with `+`. Only the "("
    // lies before the caret, so it adds one to the caret shift.
    edits += Operation.insertAt(underCaretLeaf.startOffset, "(", docLength) + Operation.insertAt(underCaretLeaf.endOffset, ")", docLength)
    offsetIncrement += 1
  }
  edits += Operation.insertAt(offset, "$closeQuoteSymbol +\n$openQuoteSymbol", docLength)
  // Counts the closing quote, the space, the plus, the newline and the opening quote: 5 with the
  // defaults, 6 with parentheses.
  offsetIncrement += closeQuoteSymbol.length + 1 + 1 + 1 + openQuoteSymbol.length
  document.edit(edits)
  moveCaret(offset + offsetIncrement)
  // to adjust here and below we need our [AST] to be relevant: underlying document was edited
  val ast = getActualAST(this)!!
  val indent = desiredIndent(offset + offsetIncrement, document, ast, document.getIndenter()!!, IndentingMode.ADJUST_ON_ENTER)
  // The indent goes at the start of the new line, just before the opening quote, so the caret
  // still ends up after that quote.
  document.edit(Operation.insertAt(offset + offsetIncrement - openQuoteSymbol.length, indent, document.text.charCount))
  return true
}
