// Stand-in for the host's Go To panel file search: the workspace roots' files whose path holds the query.
package fleet.frontend.ui.gotoPanel

import elnovia.model.perform
import fleet.api.FileAddress
import fleet.api.localPath
import fleet.api.toFileAddress
import fleet.common.fs.RelativePath
import fleet.common.fs.SharedWorkspaceRootEntity
import java.nio.file.Files
import kotlin.io.path.isRegularFile

data class WorkspaceFileItem(val relativePath: RelativePath?, val fileAddress: FileAddress)

fun WorkspaceFileItem.fileAddress(): FileAddress? = fileAddress

/** Up to [limit] files, in path order, whose path below a root holds [query] (ignoring case); hidden folders are skipped. */
suspend fun getWorkspaceFiles(query: String, limit: Int): List<WorkspaceFileItem> =
  SharedWorkspaceRootEntity.all().asSequence().flatMap { root ->
    val dir = root.dirAddress.localPath()
    Files.walk(dir).use { paths -> paths.filter { it.isRegularFile() }.toList() }.sorted().asSequence()
      .map { dir.relativize(it) }
      .filter { relative -> relative.none { it.toString().startsWith(".") } && relative.toString().contains(query, ignoreCase = true) }
      .map { WorkspaceFileItem(RelativePath(root.dirAddress, it.map(Any::toString)), dir.resolve(it).toFileAddress()) }
  }.take(limit).toList()

/** Items of the Go To panel. */
sealed interface GotoFileItem {
  data class FileItem(val fileAddress: FileAddress, val relativePath: RelativePath?) : GotoFileItem {
    val fileName: String get() = fileAddress.path.name
  }
}

/** The files recently navigated to, newest first, then the workspace files; up to [limit] whose path holds [query]. */
suspend fun getRecentAndWorkspaceFiles(query: String, limit: Int): List<GotoFileItem.FileItem> {
  val recent = fleet.frontend.navigation.recentNavigations.sortedByDescending { it.timestamp }
    .mapNotNull { (it.key as? fleet.frontend.navigation.RecentNavigationKey.Address)?.fileAddress }
    .filter { it.path.joinToString().contains(query, ignoreCase = true) }
    .map { GotoFileItem.FileItem(it, null) }
  val workspace = getWorkspaceFiles(query, limit).map { GotoFileItem.FileItem(it.fileAddress, it.relativePath) }
  return (recent + workspace).distinctBy { it.fileAddress }.take(limit)
}

/** Matches a query in a text: as a part of it, or with [useFuzzyMatch] as its letters in order. */
class GotoMatcher(private val query: String, val isCaseSensitive: Boolean = false, val useFuzzyMatch: Boolean = false) {
  fun toMatcher(): fleet.frontend.ui.TextMatcher = fleet.frontend.ui.TextMatcher { matchingRanges(it) }

  fun matchingRanges(text: String): List<IntRange>? {
    if (query.isEmpty()) return emptyList()
    val at = text.indexOf(query, ignoreCase = !isCaseSensitive)
    if (at >= 0) return listOf(at until at + query.length)
    if (!useFuzzyMatch) return null
    val sensitivity = if (isCaseSensitive) com.intellij.psi.codeStyle.NameUtil.MatchingCaseSensitivity.ALL else com.intellij.psi.codeStyle.NameUtil.MatchingCaseSensitivity.NONE
    return com.intellij.psi.codeStyle.MinusculeMatcher("*$query", sensitivity).matchingIndices(text)?.map { it..it }
  }
}

/** The query the goto panel opens with. */
val passedQuery = elnovia.model.DataKey<String>("goto.passedQuery")

/** The host's Go To Action panel: opened with a query, it runs the action of that name, as picking it there does. */
fun gotoActionPanelAction(): elnovia.model.Action = elnovia.model.buildAction(elnovia.model.FleetActionIds.ShowGotoActionPanel.id, "Go to Action") {
  val queryReq = optional(passedQuery)
  callback {
    val query = getValue(queryReq)
    elnovia.model.Actions.all().firstOrNull { it.name == query && it.id != elnovia.model.FleetActionIds.ShowGotoActionPanel.id }?.let { actionContext.perform(it) }
  }
}
