package fleet.ai.common.ext

import fleet.common.document.DocumentEntity
import fleet.common.document.languageId

/** The text followed by an ellipsis, as progress labels end. */
fun String.ellipsise(): String = "$this…"

/** The text cut to [maxLength] characters, the last of them an ellipsis when it is cut. */
fun ellipsise(text: String, maxLength: Int): String = if (text.length <= maxLength) text else text.take(maxLength - 1) + "…"

/** Whether a word of [text] starts with [prefix]; an empty prefix matches any text. */
fun anyWordStartsWith(text: String, prefix: String, ignoreCase: Boolean): Boolean =
  prefix.isEmpty() || text.split(Regex("\\W+")).any { it.startsWith(prefix, ignoreCase) }

/** The document's language as people write its name, such as "Kotlin"; null for a document without a language. */
val DocumentEntity.presentableLanguageName: String?
  get() = languageId?.id?.replaceFirstChar { it.uppercase() }
