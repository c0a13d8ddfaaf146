/*
 * Finds attachment candidates for the AI popup and bridges the popup to the editor. The text
 * search walks every shared workspace root and reads each regular file line by line, turning each
 * case-insensitive hit into an AiAttachmentFts. The commit search parses `git log` output into
 * VcsCommit values, filters them by the popup prefix and wraps each one in an AiAttachmentCommit.
 * The remaining functions only build an editor mutation or hand their arguments to
 * MutateEditorState and InlaysPopupBody.
 */
package fleet.ai.frontend.attachments

import andel.editor.MutableEditor
import andel.editor.SimpleEditorState
import andel.editor.replaceRange
import andel.text.TextRange
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import elnovia.ui.events.HandlerScope
import fleet.api.localPath
import fleet.api.name
import fleet.api.toFileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.common.Git
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.worktree
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsCommitMeta
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.withContext
import java.nio.file.Files
import kotlin.io.path.isRegularFile
import kotlin.io.path.readLines

/** The first [limit] lines of the workspace's text files that contain [prefix], ignoring case. */
suspend fun findFtsAttachments(prefix: String, limit: Int): List<AiAttachmentFts> = if (prefix.isBlank()) emptyList() else withContext(Dispatchers.IO) {
  // Each root's walk is collected into a list inside `use`, so the stream is closed before
  // sorting. Results therefore come ordered by root, then by path.
  // `relativize(...).startsWith(".git")` compares whole path elements, so only a top-level `.git`
  // directory is skipped, and a file such as `.gitignore` is still searched.
  SharedWorkspaceRootEntity.all().asSequence().flatMap { root ->
    Files.walk(root.dirAddress.localPath()).use { paths -> paths.filter { it.isRegularFile() && !root.dirAddress.localPath().relativize(it).startsWith(".git") }.toList() }.sorted()
  }.flatMap { file ->
    val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
    // This is the character offset of the current line's start, counting one separator character
    // after each line. For example, with lines "ab" and "cd" the second line starts at 3.
    var offset = 0L
    // The sequence is lazy, so `take(limit)` stops the mapping once enough hits exist, and later
    // files are never read.
    lines.asSequence().mapIndexedNotNull { index, line ->
      val start = offset
      // The offset advances before the match test, so lines without a hit still move it forward.
      offset += line.length + 1
      val address = file.toFileAddress()
      // Lines without the prefix yield null and drop out. For prefix "foo" in the line "  Foo()",
      // `at` is 2.
      val at = line.indexOf(prefix, ignoreCase = true).takeIf { it >= 0 } ?: return@mapIndexedNotNull null
      // The line number is one-based and the text is trimmed. The offset is the hit's position in
      // the file: a hit at 2 on a line starting at 40 gives 42.
      AiAttachmentFts(address.name, line.trim(), index + 1L, start + at, address)
    }
  }.take(limit).toList()
}

/** The repository's last commits whose subject or hash has the popup's prefix, newest first. */
suspend fun Git.commitsForRepo(repo: RepositoryEntity, position: AiAttachmentsPopup.Position): Flow<AiAttachment> {
  // Asks for at most 100 commits, newest first. The eight fields are separated by the unit
  // separator: full hash, short hash, parent hashes, subject, author name, author email, author
  // time and commit time, both times in Unix seconds.
  val log = exec("log", listOf("-n", "100", "--format=%H%x1f%h%x1f%P%x1f%s%x1f%an%x1f%ae%x1f%at%x1f%ct"), repo.worktree)
  // A line that does not split into exactly eight fields is dropped. Parents are space-separated
  // and the body is left empty. A commit is kept when its subject contains the prefix, ignoring
  // case, or when its full hash starts with the prefix, matching case.
  return log.stdout.lines().filter { it.isNotBlank() }.mapNotNull { line ->
    val (oid, short, parents, subject, author, email, authorTime, commitTime) = line.split('\u001f').takeIf { it.size == 8 } ?: return@mapNotNull null
    VcsCommit(Oid(oid), short, parents.split(' ').filter { it.isNotBlank() }.map(::Oid), VcsCommitMeta(subject, "", VcsAuthor(author, email), authorTime.toLong(), commitTime.toLong()))
  }.filter { it.meta.subject.contains(position.prefix, ignoreCase = true) || it.oid.oid.startsWith(position.prefix) }
    .map { AiAttachmentCommit(repo.worktree, it) }
    .asFlow()
}

/**
 * The standard library destructures a List only up to five components, so these operators allow
 * the eight-field destructuring above.
 */
private operator fun <T> List<T>.component6() = this[5]
private operator fun <T> List<T>.component7() = this[6]
private operator fun <T> List<T>.component8() = this[7]

/** Collapses the typed [range], its last offset included, to the one character the inlay covers. */
fun inlayEdit(range: LongRange): (MutableEditor) -> Unit = { editor ->
  editor.document.replaceRange(TextRange(range.first, (range.last + 1).coerceAtMost(editor.document.text.charCount)), " ")
}

/**
 * Returns the state produced by applying a MutateEditorState, built from the mutation and the
 * deferred, to this state.
 */
fun SimpleEditorState.mutateModel(mutation: (MutableEditor) -> Unit, afterCommit: CompletableDeferred<Unit>): SimpleEditorState = MutateEditorState(mutation, afterCommit)(this)

/**
 * Renders an InlaysPopupBody built from the four arguments.
 */
@Composable
internal fun BoxWithConstraintsScope.InlayPopupConfirm(
  selections: List<AiAttachment>,
  onConfirm: HandlerScope.(AiAttachment) -> Unit,
  onCloseRequested: () -> Boolean,
  prefixText: String,
) = with(InlaysPopupBody(selections, onConfirm, onCloseRequested, prefixText)) { render() }
