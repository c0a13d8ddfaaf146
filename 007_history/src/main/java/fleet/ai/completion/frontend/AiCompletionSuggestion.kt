package fleet.ai.completion.frontend

import andel.text.TextRange

/** An AI completion: the parts it inserts, each at its offset in the text. */
data class AiCompletionSuggestion(val parts: List<Pair<Long, String>>)

/** Where the parts of the suggestion stand in the text that holds them. */
fun getPartsRanges(suggestion: AiCompletionSuggestion): Iterable<TextRange> =
  suggestion.parts.map { (offset, text) -> TextRange(offset, offset + text.length) }
