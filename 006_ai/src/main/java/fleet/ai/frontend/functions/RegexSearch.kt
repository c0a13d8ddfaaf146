package fleet.ai.frontend.functions

import fleet.ai.frontend.api.GrammaticRegExpProducer
import fleet.api.FileDescriptor
import fleet.api.localPath
import fleet.api.toFileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.nio.file.Files
import kotlin.io.path.isRegularFile

/** A line of a workspace file that a search matched: the file, and where the line starts. */
internal data class RegexSearchMatch(val fileDescriptor: FileDescriptor, val lineStartOffset: Long, val line: String)

internal data class RegexSearchResult(val match: RegexSearchMatch)

/** The lines of the workspace roots' text files that [regex] finds, file by file in path order; hidden folders are skipped. */
internal fun regexSearchFlow(regex: String): Flow<RegexSearchResult> = flow {
  val pattern = Regex(regex)
  for (root in SharedWorkspaceRootEntity.all()) {
    val dir = root.dirAddress.localPath()
    val files = Files.walk(dir).use { paths -> paths.filter { it.isRegularFile() }.toList() }.sorted()
      .filter { file -> dir.relativize(file).none { it.toString().startsWith(".") } }
    for (file in files) {
      val text = runCatching { Files.readString(file) }.getOrNull() ?: continue
      var offset = 0L
      for (line in text.split('\n')) {
        if (pattern.containsMatchIn(line)) emit(RegexSearchResult(RegexSearchMatch(FileDescriptor.Address(file.toFileAddress()), offset, line)))
        offset += line.length + 1
      }
    }
  }
}.flowOn(Dispatchers.IO)

/** The patterns of the producer for a symbol of the type and name; all three kinds for [EntityType.ANY]. */
internal fun getExpressions(type: EntityType, name: String, producer: GrammaticRegExpProducer): List<String> = when (type) {
  EntityType.FUNCTION -> producer.produceFunctionExpressions(name)
  EntityType.CLASS -> producer.produceClassExpressions(name)
  EntityType.FIELD -> producer.produceFieldExpressions(name)
  EntityType.ANY -> producer.produceFunctionExpressions(name) + producer.produceClassExpressions(name) + producer.produceFieldExpressions(name)
}
