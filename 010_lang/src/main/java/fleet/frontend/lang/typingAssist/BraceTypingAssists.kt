/*
 * Typing assists for braces: wrapping a selection in a brace pair, and, when nothing is selected,
 * auto-closing a typed left brace or typing over an existing right brace. Both builder extensions
 * register char handlers that run only when the autoCloseBrace setting is yes or unset. Their
 * handlers call the TransientEditor helpers below. With no selection, handleAutoCloseBrace looks
 * at the character after the caret and then declines, steps over a matching right brace, or hands
 * off to handleTypingNoSelection. That helper types the character, reindents a pair it has just
 * closed, commits, and inserts a closing brace unless the AST already pairs the brace.
 */
package fleet.frontend.lang.typingAssist

import andel.editor.AnchorLifetime
import andel.editor.Caret
import andel.editor.TransientEditor
import andel.editor.handleDefaultTyping
import andel.editor.moveCaretRelatively
import andel.operation.Operation
import andel.operation.Sticky
import andel.operation.compose
import andel.text.charSequence

import fleet.ast.AST
import fleet.ast.getActualAST
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.frontend.editor.editorconfig.CommonTypingSettingsKeys
import fleet.frontend.editor.editorconfig.CommonTypingSettingsValues
import fleet.frontend.editor.typing.SelectionType
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.aspects.getNodeAspectProvider
import fleet.frontend.lang.getBraceMatcher
import fleet.frontend.lang.indent.indentLinesInRange
import fleet.util.CancellationToken

import elnovia.model.components.editor.BraceMatcher

/**
 * Every character in lbraces must be one of ( [ { <, because correspondingRightBrace throws for
 * anything else.
 */
fun TypingAssistsBuilder.embraceBrace(lbraces: String) {
  char("general:embrace") {
    setInputFilter(lbraces)
    setSelectionFilter(SelectionType.selection)
    condition(equals(CommonTypingSettingsKeys.autoCloseBrace, or(CommonTypingSettingsValues.yes, null)))
    handler { typedEvent ->
      val typed = typedEvent.input
      val rightBrace = correspondingRightBrace(typed)

      // The right brace goes in at the selection end first, so the selection start is still valid
      // for the second insert. The second insert's docLength is one larger because it applies to
      // the text after the first insert. For a selection of 2..5 and "(", ")" lands at 5 and "("
      // at 2, so the text ends up wrapped with the right brace at 6.
      val operation = compose(
        //inline right brace
        Operation.insertAt(
          offset = currentCaret.selection.end,
          text = rightBrace.toString(),
          docLength = document.text.charCount
        ),
        //inline left brace
        Operation.insertAt(
          offset = currentCaret.selection.start,
          text = typed.toString(),
          docLength = document.text.charCount + 1
        )
      )

      document.edit(operation)
      // The wrap replaces default handling of the typed brace, so no later handler runs.
      stopPropagation
    }
  }
}

fun TypingAssistsBuilder.autoCloseBrace(
  lbraces: String,
  rBraces: String,
  nonTerminatorSymbols: String = "",
  nonTerminatorNodes: Collection<Any> = emptyList(),
) {
  // Right braces pass the filter too, so typing ")" before an existing ")" can step over it.
  char("all:concreteBracesHandler") {
    setInputFilter(lbraces + rBraces)
    setSelectionFilter(SelectionType.noSelection)
    condition(equals(CommonTypingSettingsKeys.autoCloseBrace, or(CommonTypingSettingsValues.yes, null)))
    handler { typedEvent ->
      val input = typedEvent.input
      // A false result means this assist declined, and propagation lets other handlers or default
      // typing handle the character.
      val terminated = handleAutoCloseBrace(input, rBraces, nonTerminatorSymbols, nonTerminatorNodes)
      if (terminated) {
        stopPropagation
      }
      else {
        continuePropagation
      }
    }
  }
}

internal suspend fun TransientEditor.handleAutoCloseBrace(
  input: String,
  rBraces: String,
  nonTerminatorSymbols: String = "",
  nonTerminatorNodes: Collection<Any> = emptyList(),
): Boolean {

  // The character just after the caret, or null when the caret is at the end of the document.
  val nextSymbol =
    if (document.text.charCount > currentCaret.position.offset) document.text.view().charSequence()[currentCaret.position.offset.toInt()]
    else null

  // A "terminator" here is a following character that blocks the assist. The method then returns
  // false, so the character is typed by other handlers and nothing is closed.
  val followingSymbolATerminator = isFollowingSymbolATerminator(nextSymbol, nonTerminatorSymbols, nonTerminatorNodes)
  if (followingSymbolATerminator) return false

  // Moving the caret only applies when the typed right brace is the same character as the one
  // after the caret. A different right brace goes through handleTypingNoSelection and gets no
  // closing brace, because it is not a left brace.
  if (rBraces.contains(input) && input == nextSymbol?.toString()) {
    // the right brace is already there ⇒ just move the caret right
    moveCaretRelatively(1)
  }
  else {
    handleTypingNoSelection(currentCaret,
                            input,
                            getBraceMatcher(document),
                            CancellationToken.NonCancellable)
  }

  return true
}

/**
 * Returns false, letting the assist act, at the end of the document, before whitespace, before , .
 * } ] ), and before language-specific symbols. Returns true before any other character.
 */
private suspend fun TransientEditor.isFollowingSymbolATerminator(nextSymbol: Char?, nonTerminatorSymbols: String, nonTerminatorNodes: Collection<Any>): Boolean {
  if (nextSymbol == null) return false // no following symbol at all
  if (nextSymbol.isWhitespace()) {
    return false
  }
  // Braces and punctuation
  if (",.}])".contains(nextSymbol)) {
    return false
  }
  // Additional symbols per language
  if (nonTerminatorSymbols.contains(nextSymbol)) {
    return false
  }

  // Strings & literals
  if (nextSymbol == '"' || nextSymbol == '\'' || nextSymbol == '`') {
    // With no leaf found, a quote does not block the assist.
    val node = getActualLeafUnderTheCaret() ?: return false
    // Caret is before the string
    if (node.startOffset > currentCaret.offset) {
      return true
    }

    // Caret is exactly between string symbols
    return node.endOffset != currentCaret.offset + 1 && !nonTerminatorNodes.contains(node.type)
  }

  return true
}


/**
 * Throws for any brace other than these four.
 */
private fun correspondingRightBrace(leftBrace: String): String = when (leftBrace) {
  "(" -> ")"
  "[" -> "]"
  "{" -> "}"
  "<" -> ">"
  else -> throw Exception(leftBrace + " is not supported for rbrace")
}

/**
 * Types [input] at the caret, reindents a freshly closed brace pair and
 * inserts the matching right brace unless the braces are already paired.
 */
private suspend fun TransientEditor.handleTypingNoSelection(
  caret: Caret,
  input: String,
  braceMatcher: BraceMatcher<AST<*>>,
  cancellationToken: CancellationToken,
) {
  // Sticky.LEFT keeps this anchor before the typed text, so startOffset() points at the typed
  // character. The fallback assumes typing moved the caret one place to the right.
  val startOffsetAnchor = document.createAnchor(caret.offset, AnchorLifetime.MUTATION, Sticky.LEFT)
  val startOffset = { document.resolveAnchor(startOffsetAnchor) ?: caret.offset - 1 }

  // Sticky.RIGHT moves this anchor past the typed text, which is where a closing brace will be
  // inserted.
  val insertedOffsetAnchor = document.createAnchor(startOffset(), AnchorLifetime.MUTATION, Sticky.RIGHT)

  handleDefaultTyping(input)

  // Empty ranges are dropped so that only real brace ranges are counted.
  val paired =
    braceMatcher.findBraces(
      getActualAST(),
      startOffset(),
      cancellationToken = cancellationToken).filterNot { it.isEmpty() }

  if (paired.size == 2) {
    val closingBraceRange = paired.maxByOrNull { it.end }!!
    // Reindents only when the typed character is the closing brace of a matched pair. The range
    // runs from the opening brace's start to the closing brace's end.
    if (startOffset() == closingBraceRange.start) {
      val stOffset = paired.minOf { it.start }
      val endOffset = closingBraceRange.end
      indentLinesInRange(stOffset, endOffset)
    }
  }

  // The typing is committed before the AST is queried again for the closing-pair suggestion.
  addHistoryPlace()
  commitEdits()

  // If the matcher gives no right brace, for example because no AST node exists for the new brace
  // yet, ( { [ fall back to fixed pairs. Any other input gets no closing brace.
  val rbrace = (if (braceMatcher.isLeftBrace(input))
    braceMatcher.suggestClosingPair(getActualAST(),
                                    startOffset(),
                                    input,
                                    cancellationToken,
                                    getNodeAspectProvider(document)).rightBrace
  else null) ?: when (input) {
    /**
     * Can be null if there's no corresponding ast node (it may belong to the future).
     */
    "(" -> ")"
    "{" -> "}"
    "[" -> "]"
    else -> null
  }

  // The fallback is the caret offset if the anchor no longer resolves.
  val insertedOffset: Long = document.resolveAnchor(insertedOffsetAnchor) ?: caret.offset

  if (rbrace != null) {
    val openBraceOffset = startOffset()
    // Skipping the insert when a pair already exists avoids adding a second right brace.
    val braceAlreadyPaired = bracePaired(braceMatcher, openBraceOffset, cancellationToken)
    // We don't need to add right brace if the edited document has it
    if (!braceAlreadyPaired)
      document.edit(Operation.insertAt(offset = insertedOffset, text = rbrace, docLength = document.text.charCount))
  }
}

// Checks whether the braces found at the offset already have a matching pair
private suspend fun TransientEditor.bracePaired(braceMatcher: BraceMatcher<AST<*>>,
                                                offset: Long,
                                                cancellationToken: CancellationToken): Boolean {
  // Returns false when there is no AST, no brace at the offset, or no leftmost left brace.
  // Otherwise it reports whether findBraces finds anything at that leftmost left brace.
  val ast = getActualAST() ?: return false
  val paired = braceMatcher
    .findBraces(ast, offset, false, cancellationToken)
  if (paired.isEmpty()) return false
  val start = paired.minOf { it.start }
  val lbraceRange = braceMatcher.findLeftmostLBrace(ast, start, cancellationToken) ?: return false

  val nextLbrace = braceMatcher.findBraces(ast, lbraceRange.start, false, cancellationToken)
  return nextLbrace.isNotEmpty()
}

suspend fun TransientEditor.getActualLeafUnderTheCaret(): SyntaxNode? {
  val ast = getActualAST() ?: return null
  val root = ast.root() ?: return null
  // Falls back to the tree's last leaf when no leaf is found at the caret offset.
  return root.leafByOffset(currentCaret.offset) ?: root.lastLeaf()
}
