/*
 * Constants and helpers for a documentation-search tool: its name, two descriptions (Fleet alone,
 * or with Kotlin), default profile and document cap, the latest user message of a chat, and recent
 * major/minor version pairs.
 */
package fleet.ai.frontend.functions

import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.AiChatUserMessage
import fleet.ai.frontend.api.internal.history
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource

internal val logger: KLogger = run {
  KLoggers.logger(loggerNameFromSource { })
}

const val AskDocumentationToolName = "ask-documentation-v2"

internal val FLEET_PROMPT = """
  Performs a search for an answer in the documentation of JetBrains Fleet IDE.
  This includes settings, concepts, functionalities, and features of JetBrains Fleet IDE.
  Returns snippets of the closest matches, which include summaries or excerpts from the documentation.
""".trimIndent()

internal val FLEET_KOTLIN_PROMPT = """
  Performs a search for an answer in the documentation of JetBrains Fleet IDE, Kotlin Multiplatform Technology, or Kotlin Programming Language.
  This includes settings, concepts, functionalities, and features of these technologies.
  Returns snippets of the closest matches, which include summaries or excerpts from the documentation.
""".trimIndent()

/**
 * Returns the content of the last user message in the order history() yields, or null when there
 * is none.
 */
internal fun AiChatEntity.getLastUserMessage(): String? {
  val message = this.history()
    .filterIsInstance<AiChatUserMessage>()
    .lastOrNull()
  return message?.content
}

internal const val DEFAULT_PROFILE = "fleet-ide"


internal const val DEFAULT_MAX_DOCUMENT_COUNT = 10

/**
 * Yields size pairs starting with the given one unchanged, each next stepping one minor back;
 * major 2024, minor 1 gives (2024,1), (2023,1000), (2023,999).
 */
internal fun getRecentVersions(major: Int, minor: Int, base: Int = 1000, size: Int = 3): List<Pair<String, String>> {
  val minorNormalized = minor - 1
  val versions = mutableListOf<Pair<String, String>>(major.toString() to minor.toString())

  for (i in 1 until size) {
    // step back one minor at a time; minors run 1..base and wrap into the previous major
    val curMinor = ((minorNormalized - i) % base + base) % base + 1

    // Division truncates toward zero, so subtracting base - 1 turns only a step below minor 1
    // negative: -1000/1000 = -1, but -996/1000 = 0.
    val majorDiff = (minorNormalized - i - (base - 1)) / base
    val curMajor = major + majorDiff

    versions.add(curMajor.toString() to curMinor.toString())
  }

  return versions
}
