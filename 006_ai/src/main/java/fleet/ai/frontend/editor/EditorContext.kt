/*
 * Builds the text of the syntax node around a caret offset with a caret marker inserted at that
 * offset, and can cut it down to a token budget. The two-argument overload parses at the offset
 * and takes the first element of `ancestors()` of the node found there, or the root. It inserts
 * the marker into that node's text, and returns the bare marker when anything fails. The
 * four-argument overload calls it, finds the marker again, and trims the text on each side of it.
 */
package fleet.ai.frontend.editor

import ai.grazie.model.nlp.encoder.TokenCounter

import fleet.ai.common.takeAiTokens
import fleet.ai.common.takeLastAiTokens
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.common.document.EditorEntity
import fleet.frontend.lang.astAtOffset

import kotlin.math.max

private const val CARET_TAG = "<caret>"

/**
 * `index` must lie within 0..length of `original`, or `substring` throws.
 */
private fun insertStringAt(original: String, index: Int, stringToInsert: String): String {
  val before = original.substring(0, index)
  val after = original.substring(index)
  return before + stringToInsert + after
}

/**
 * The tokens left after the marker are split so that 60% go to the preceding text. Example: limit
 * 100 and 10 marker tokens leave 91; the text before gets 54 and the text after gets max(36, 37) =
 * 37, so the rounding remainder goes after. The three parts are joined with newlines.
 */
private suspend fun trimText(codeSnippet: String, selectionStartOffset: Int, selectionEndOffset: Int, tokenCounter: TokenCounter, limit: Int): String {
  val before = codeSnippet.substring(0, selectionStartOffset)
  val selection = codeSnippet.substring(selectionStartOffset, selectionEndOffset)
  val after = codeSnippet.substring(selectionEndOffset, codeSnippet.length)
  val selectionTokens = tokenCounter.count(selection)
  val leftTokens = limit - selectionTokens
  val allowedTokensForBeforeText = (leftTokens * 0.6).toInt()
  val allowedTokensForAfterText = max((leftTokens * 0.4).toInt(), leftTokens - allowedTokensForBeforeText)
  val trimmedTextBefore = takeLastAiTokens(before, allowedTokensForBeforeText)
  val trimmedTextAfter = after.takeAiTokens(allowedTokensForAfterText)
  return trimmedTextBefore + "\n" +
         selection + "\n" +
         trimmedTextAfter
}

suspend fun getSurroundingDeclarationTextWithCaretMarker(editor: EditorEntity, offset: Long): String {
  return astAtOffset(editor.document, offset)
           ?.getActualAst()
           ?.let { ast ->
             val root = ast.root()
             val selectionStartNode = root.childByOffset(offset)
             val chosenNode = selectionStartNode?.ancestors()?.first() ?: root
             val selectionStartOffset = (offset - chosenNode.startOffset)
             // An offset before the chosen node's start yields only the marker.
             if (selectionStartOffset < 0) return@let CARET_TAG
             insertStringAt(chosenNode.text.toString(), selectionStartOffset.toInt(), CARET_TAG)
           } ?: CARET_TAG
}

suspend fun getSurroundingDeclarationTextWithCaretMarker(editor: EditorEntity, offset: Long, tokenCounter: TokenCounter, limit: Int): String {
  var text = getSurroundingDeclarationTextWithCaretMarker(editor, offset)
  // A marker-only result is returned untrimmed.
  if (text == CARET_TAG) return CARET_TAG
  val selectionStartOffset = text.indexOf(CARET_TAG)
  val selectionEndOffset = selectionStartOffset + CARET_TAG.length
  return trimText(text, selectionStartOffset, selectionEndOffset, tokenCounter, limit)
}
