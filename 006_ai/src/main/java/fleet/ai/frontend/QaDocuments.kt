package fleet.ai.frontend

import ai.grazie.qa.QaDocument

/** A found document as the model reads it: where it is from, its title and its text. */
internal fun processDocument(document: QaDocument): String =
  "Source: ${document.source}\nTitle: ${document.title}\n${document.content}"

/** The documents of a search as one function response, each in its own block. */
internal fun List<String>.wrapResponse(): String =
  joinToString("\n\n", prefix = "Documentation found for the question:\n\n") { "<document>\n$it\n</document>" }
