// Stand-in for the LLM library's text utilities.
package ai.grazie.nlp.utils

/** The count of values in the range. */
val IntRange.length: Int get() = if (isEmpty()) 0 else last - first + 1
