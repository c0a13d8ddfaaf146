// Stand-in for the LLM gateway's documentation search. No server is asked: the paragraphs of the markdown files in the
// folder that the setting [QaSettings.docsFolder] names are ranked by how many words they share with the query.
package ai.grazie.qa

import fleet.common.settings.Settings
import fleet.common.settings.SettingsKey
import kotlinx.serialization.builtins.serializer
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

/** A documentation source and how much its hits count; lower is better. */
data class PrioritizedSource(val name: String, val priority: Int)

/** A paragraph the search found: its file, the heading above it and its text. */
data class QaDocument(val source: String, val title: String, val content: String, val score: Int)

object QaSettings {
  val docsFolder = SettingsKey("ai.qa.docs.folder", "", String.serializer())
}

class QaClient {
  /** The [count] paragraphs that share the most words with [query], best first; none share nothing. */
  fun retrieveV2(query: String, count: Int, profile: String, prioritizedSources: List<List<PrioritizedSource>>): List<QaDocument> {
    val folder = Settings.get(QaSettings.docsFolder).takeIf { it.isNotBlank() }?.let { Paths.get(it) } ?: return emptyList()
    if (!Files.isDirectory(folder)) return emptyList()
    val words = words(query)
    val files = Files.walk(folder).use { paths -> paths.filter { it.isRegularFile() && it.extension == "md" }.toList() }.sorted()
    return files.flatMap { file ->
      var title = file.fileName.toString()
      Files.readString(file).split(Regex("\n\\s*\n")).mapNotNull { paragraph ->
        val text = paragraph.trim()
        if (text.startsWith("#")) title = text.lines().first().trimStart('#').trim()
        val score = words(text).count { it in words }
        QaDocument(folder.relativize(file).toString(), title, text, score).takeIf { score > 0 }
      }
    }.sortedByDescending { it.score }.take(count)
  }

  private fun words(text: String): Set<String> = Regex("[\\p{L}\\p{N}]{3,}").findAll(text.lowercase()).map { it.value }.toSet()
}
