/*
 * Applies code snippets from AI chat messages to files, either writing a new file from one full
 * snippet or merging partial snippets into an existing file opened in an editor. applyAll chooses
 * between those cases and hands the merge to applyAllWithProgress under a progress indicator with
 * one fresh undo group key. mergeChangesFromSnippet turns snippet text into patch lines and
 * reconciles the snippet's indentation with the file's. It then walks the patch against the
 * document, keeping a cursor into the old lines that each "..." marker realigns through
 * findAnchor. Every edit is made through generatedEdit inside one change block and carries the
 * same undo key.
 */
package fleet.ai.frontend.editor

import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.nlp.utils.length
import andel.editor.Editor
import andel.editor.EditorCommandType
import andel.editor.EditorScrollCommand
import andel.editor.EditorScrollKind
import andel.editor.MutableEditor
import andel.editor.setCaretAtOffset
import andel.text.Text
import andel.text.TextLines
import andel.text.TextRange
import andel.text.textLines as textLinesOfView
import andel.undo.UndoGroupKey
import com.jetbrains.rhizomedb.ChangeScope
import fleet.ai.common.levenshteinDistanceNormalized
import fleet.ai.common.promptContextBuild
import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.actions.notifyError
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.CodeSnippetLinePatchType
import fleet.ai.frontend.api.internal.CodeSnippetLinePatches
import fleet.ai.frontend.api.internal.CodeSnippetType
import fleet.ai.frontend.api.internal.orEmpty
import fleet.api.FileAddress
import fleet.api.exists
import fleet.common.SimpleProgressProvider
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.location
import fleet.common.topology.Filesystem
import fleet.common.withProgress
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.editorconfig.IndentAutoDetection
import fleet.frontend.editor.editorconfig.getOrCreateEditorConfig
import fleet.frontend.editor.generatedEdit
import fleet.frontend.lang.indent.makeIndent
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.filter
import fleet.kernel.rete.query
import fleet.util.UID
import fleet.util.logging.KLoggers
import fleet.util.nextLongValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import elnovia.model.buildAction
import elnovia.model.editorScheme

private val logger = KLoggers.logger("fleet.ai.frontend.editor.AiApplier")

/**
 * Both actions share the applyToFile id and label; this one takes a whole chat message and leaves
 * enabling and running to ApplyAllPresenter.
 */
fun applyAllAction(pluginScope: PluginScope, message: ChatComponentEntity) = buildAction(AiActionIds.applyToFile, "Apply Snippet To File") {
  dynamic(ApplyAllPresenter(message, pluginScope))
}

/**
 * This variant needs a snippet chunk in the action data, which it passes to
 * ApplySnippetActionCallback.
 */
fun applySnippetToFileAction(pluginScope: PluginScope) = buildAction(AiActionIds.applyToFile, "Apply Snippet To File") {
  val snippetChunkReq = required(AiDataKeys.snippetChunk)
  dynamic(ApplySnippetActionCallback(snippetChunkReq, pluginScope))
}

/**
 * A missing file can only be created from exactly one Full snippet, written on the IO dispatcher
 * in the plugin scope, so this call returns before the write ends; any other missing-file case
 * reports an error.
 */
internal suspend fun applyAll(file: FileAddress, pluginScope: PluginScope, vararg chunks: ChatMessageChunk.CodeSnippet) {
  val fs = Filesystem.lookup(file.hostId) ?: run {
    pluginScope.notifyError("File system is not available")
    return
  }
  // Null for zero or several chunks; several are rejected below, and zero reaches the
  // non-existing-file error.
  val fullFile = chunks.singleOrNull()

  if (!fs.exists(file.path)) {
    if (chunks.size > 1) {
      pluginScope.notifyError("Failed to create multiple files with same name: ${file.path}")
      return
    }
    when (fullFile?.snippetType) {
      CodeSnippetType.Full -> {
        pluginScope.launch {
          withContext(Dispatchers.IO) { writeFullFile(fs, file, fullFile) }
        }
      }
      else -> {
        pluginScope.notifyError("Failed to apply changes to non-existing file")
        return
      }
    }
    return
  }
  val opts = ShowOpts(requestFocus = true, lastFocusedWebWindow = lastFocusedWindow())
  val view = navigate(file, opts = opts)
  // A navigated view that is not an editor layout ends the call without any message.
  val editorLayout = view?.userEntity as? EditorLayoutEntity ?: return

  val editor = editorLayout.editor

  // Every edit of this apply is issued with this one key, so they form a single undo group.
  val undo = AiUndoGroupKey(UID.random())

  withProgress("Applying Changes") { progressProvider ->
    withEntities(editor) {
      applyAllWithProgress(editorLayout, progressProvider, pluginScope, editor, undo, chunks)
    }
  }
}

/**
 * Chunks without a document are dropped and missing line patches become empty. An ApplyException
 * is logged with its debug detail and an HTTP status error stops the loop; either way the last
 * non-blank message, or a generic one, is shown, while success returns before that.
 */
internal suspend fun mergeChangesFromSnippetWithRetries(pluginScope: PluginScope, editor: EditorEntity, undo: AiUndoGroupKey, chunks: List<ChatMessageChunk.CodeSnippet>) {
  var lastError: String? = null
  for (i in 0..0) {
    try {
      val parts = chunks.mapNotNull {
        val text = it.document()?.text ?: return@mapNotNull null
        val patch = it.linePatches.orEmpty()
        text to patch
      }
      mergeChangesFromSnippet(editor, undo, parts)
      return
    }
    catch (e: ApplyException) {
      logger.warn(e) { "Failed to apply changes, ${e.debug}" }
      lastError = e.message
    }
    catch (e: HTTPStatusException) {
      lastError = e.message
      break
    }
  }
  pluginScope.notifyError(lastError?.takeIf { it.isNotBlank() } ?: "Failed to apply changes")
}

/**
 * oldIndex starts at -1, but makePatchLines always puts a "..." marker first, so an anchor sets
 * oldIndex before any edit; when no anchor is found an ApplyException ends the merge.
 */
suspend fun mergeChangesFromSnippet(editor: EditorEntity, undo: AiUndoGroupKey, patchParts: List<Pair<Text, CodeSnippetLinePatches>>) {
  val oldIndent = findIndent(editor.document)
  val patch = makePatchLines(patchParts)

  // Without a guess both indents are equal and fixIndent leaves every line unchanged.
  val newIndent = guessIndent(oldIndent, Text.fromString(patch.joinToString("\n") { it.line.toString() }.toString())) ?: oldIndent

  var oldIndex = -1
  // Each marker clears removeSkip, so the first far match after an omission jumps ahead instead of
  // deleting the skipped old lines; the jump sets it again.
  var removeSkip = true
  change {
    for (i in patch.indices) {
      val newLine = patch[i]
      // "..." marks omitted code: realign to the best matching old line
      if (newLine.line.startOrEndWith("...")) {
        val currentLineRange = editor.textLines(false).let {
          findAnchor(patch, it, i, oldIndex)
        }.let {
          it ?: throw ApplyException("Failed to apply changes: no anchor patchLine found", "anchor not found")
        }
        oldIndex = currentLineRange.oldIndex
        removeSkip = false
        continue
      }
      // Lines here keep their separators to match patch lines ending in "\n", so an unchanged line
      // scores 0.0; the anchor search above uses lines without separators.
      val oldLines = editor.textLines(true)
      val newLineStr = fixIndentAndLineBreak(newLine, oldIndent, newIndent)
      val newLineContent = newLineStr.line.toString()

      // Only old lines oldIndex through oldIndex + 100 are scored; currentLine is the one at
      // oldIndex and is null once oldIndex is past the end.
      val checkingLines = (oldIndex..oldIndex + 100)
      val checkedLines = oldLines.lineDistances(checkingLines, newLineStr)
      val currentLine = checkedLines.firstOrNull()
      // Lazy, so FoundLineProvider runs only when currentLine exists but is farther than 0.45.
      val foundLine = lazy { FoundLineProvider(checkedLines)() }

      // The last old line has no separator, so when the other branches fail, an old "}" that
      // prefixes the new "}\n" is skipped rather than inserted again.
      val isLastLine = i == patch.lastIndex && oldIndex == oldLines.lastIndex

      val lineOffset = when {
        // Past the end of the old text, patch lines are appended at the document end.
        currentLine == null -> {
          insertNewLine(editor, editor.document.text.charCount.toInt(), newLineContent, undo, false)
        }
        // Exact matches are kept unless the patch marks them REMOVE, which deletes the old line.
        currentLine.distance == 0.0 -> {
          when (currentLine.patchLine.type) {
            CodeSnippetLinePatchType.REMOVE -> {
              deleteLinesBetween(editor, oldIndex, oldIndex, undo)
            }
            else -> {
              skipLine(newLineStr.line.toString())
            }
          }
        }
        // A close but unequal line is taken as an edit and rewritten in place.
        currentLine.distance <= 0.45 -> {
          replaceLine(editor, oldIndex, newLineContent, undo)
        }
        // For a match further down, after a marker oldIndex jumps to it; otherwise the old lines
        // before it are deleted so the match moves up into oldIndex.
        foundLine.value != null -> {
          if (removeSkip) {
            deleteLinesBetween(editor, oldIndex, foundLine.value!!.lineIndex - 1, undo, )
          } else {
            removeSkip = true
            foundLine.value!!.lineIndex - oldIndex
          }
        }
        else -> {
          when {
            isLastLine && newLineContent.startsWith(currentLine.line) -> {
              skipLine(newLineContent)
            }
            else -> {
              // No usable match: the line is inserted before the old line at oldIndex.
              insertNewLine(editor, oldLines.lineStartOffset(oldIndex).toInt(), newLineContent, undo, false)
            }
          }
        }
      }
      // Each branch returns how far oldIndex advances. A delete returns 0 because later lines move
      // up into oldIndex. An insert, replace or skip returns 1.
      oldIndex += lineOffset
    }
  }
}

/**
 * Compares up to 20 upcoming non-blank, non-marker patch lines against at most 200 old lines from
 * oldIndex, or from 0 while it is -1. Each patch line keeps its three best matches that pass
 * FindAnchorPredicate, and the highest quality overall wins; null when nothing passes.
 */
private fun findAnchor(patch: List<PatchLine>, oldLines: TextLines, patchIndex: Int, oldIndex: Int): LineAnchor? {
  if (patch.isEmpty()) return null
  val anchors = ArrayList<LineAnchor>()
  val lastLine = minOf(patchIndex + 20, patch.size)
  val oldLinesRangeForCheck = maxOf(oldIndex, 0)..minOf(oldLines.size, oldIndex + 200) - 1
  for (index in patchIndex until lastLine) {
    val possibleAnchorLine = patch[index]
    if (possibleAnchorLine.line.startOrEndWith("...")) continue
    if (possibleAnchorLine.line.isBlank()) continue
    // quality favours close matches and lines early in the checked range
    anchors += oldLines.lineDistances(oldLinesRangeForCheck, possibleAnchorLine).filter { FindAnchorPredicate(it) }.map {
      val weighDistance = 1.0
      val weighSkipOldSize = 0.3
      val qualityDistance = weighDistance * (1.0 - it.distance)
      // With quality = (1.0 × (1 − distance) + 0.3 × (last − lineIndex) / length) / 1.3, an exact
      // match at the last checked line scores 1.0 / 1.3 ≈ 0.77.
      val qualitySkipOldSize = weighSkipOldSize * (oldLinesRangeForCheck.last - it.lineIndex) / oldLinesRangeForCheck.length
      LineAnchor(it.lineIndex, it.line.toString(), possibleAnchorLine, it.distance, (qualityDistance + qualitySkipOldSize) / (weighDistance + weighSkipOldSize))
    }.sortedByDescending { it.quality }.take(3)
  }
  val best = anchors.maxByOrNull { it.quality }
  logger.debug {
    """
      |Found anchor:
      |anchor =${best?.oldLine?.trim()}
      |patch  =${best?.patchLine?.line?.trim()}
      """.trimMargin()
  }
  return best
}

/**
 * Leaves the old line untouched; returning 1 moves oldIndex past it.
 */
private fun skipLine(currentLine: String): Int {
  logger.debug {
    """
        |
        |Skipping: $currentLine
        """.trimMargin()
  }
  return 1
}

/**
 * Replaces line lineNumber with newLine in one generated edit, scrolls to it and marks the old
 * line range as modified, except for the "test" group id.
 */
private fun ChangeScope.replaceLine(editor: EditorEntity, lineNumber: Int, newLine: String, undo: AiUndoGroupKey): Int {
  editor.generatedEdit(this, undo) {
    logger.debug {
      """
        |
        |Replacing line old: ${editor.textLines()[lineNumber].toString().trim()}
        |Replacing line new: ${newLine.trim()}
        """.trimIndent()
    }
    val lines = textLines()
    val range = TextRange(lines.lineStartOffset(lineNumber), lines.lineEndOffset(lineNumber))
    scrollToOffset(range.start.toInt())
    command(EditorCommandType.GENERATED_EDIT, undo, ReplaceLineCommand(this, range, newLine))
    if (undo.groupId != "test") {
      this@replaceLine.highlight(editor, range, editorScheme.diffModified)
    }
  }
  return 1
}

/**
 * Deletes lines startLine through endLine inclusive, from the start of the first to the end of the
 * last.
 */
private fun ChangeScope.deleteLinesBetween(editor: EditorEntity, startLine: Int, endLine: Int, undo: UndoGroupKey): Int {
  editor.generatedEdit(this, undo) {
    logger.debug {
      """
        |
        |Deleting lines: '$startLine-$endLine'
        """.trimIndent()
    }
    val lines = textLines()
    val range = TextRange(lines.lineStartOffset(startLine), lines.lineEndOffset(endLine))
    scrollToOffset(range.start.toInt())
    command(EditorCommandType.GENERATED_EDIT, undo, DeleteLinesCommand(this, range))
  }
  return 0
}

/**
 * Puts the caret at offset, inserts newLine there with the typing flag passed on, then highlights
 * offset until offset + newLine.length as added, except for the "test" group id.
 */
private fun ChangeScope.insertNewLine(editor: EditorEntity, offset: Int, newLine: String, undo: AiUndoGroupKey, typing: Boolean): Int {
  editor.generatedEdit(this, undo) {
    logger.debug {
      """
        |
        |Inserting new line: '${newLine.trim()}'
        |offset: $offset
        """.trimIndent()
    }
    setCaretAtOffset(offset)
    scrollToOffset(offset)
    command(EditorCommandType.GENERATED_EDIT, undo, InsertNewLineCommand(typing, this, newLine))
  }
  if (undo.groupId != "test") {
    highlight(editor, TextRange(offset until offset + newLine.length), editorScheme.diffAdded)
  }
  return 1
}

/**
 * Each scroll request gets a new id from nextLongValue.
 */
private fun MutableEditor.scrollToOffset(offset: Int) {
  scrollTo(EditorScrollCommand(offset, offset, EditorScrollKind.None, EditorScrollKind.Center, true, nextLongValue()))
}

fun applierPrompt() = promptContextBuild("Code snippets instructions", ApplierPromptBuilder)

/**
 * With separators each line carries its line break, which the exact-match checks in
 * mergeChangesFromSnippet depend on.
 */
private fun EditorEntity.textLines(includeSeparator: Boolean = true) = document.text.view().textLinesOfView(includeSeparator)

/**
 * Gives line offsets of the editor being changed inside the generatedEdit blocks, always with
 * separators.
 */
private fun Editor.textLines(): TextLines {
  return document.text.view().textLinesOfView(true)
}

private fun fixIndentAndLineBreak(newLine: PatchLine, oldIndent: CharSequence, newIndent: CharSequence): PatchLine {
  val line = fixIndentAndLineBreak(newLine.line, oldIndent, newIndent)
  return PatchLine(line, newLine.type)
}

/**
 * Appending "\n" lets the line compare exactly with an unchanged old line that keeps its
 * separator.
 */
private fun fixIndentAndLineBreak(newLine: CharSequence, oldIndent: CharSequence, newIndent: CharSequence): String {
  return fixIndent(newLine, oldIndent, newIndent).toString() + "\n"
}

/**
 * Example: snippet indent "  ", file indent "    ", five leading spaces: 5 / 2 = 2 units become
 * eight spaces and the remainder 1 keeps one, giving nine. Equal indents or lines not starting
 * with the snippet indent pass through unchanged.
 */
private fun fixIndent(newLine: CharSequence, oldIndent: CharSequence, newIndent: CharSequence): CharSequence {
  if (equals(newIndent, oldIndent)) return newLine
  if (!newLine.startsWith(newIndent)) return newLine

  var newIndentSize = 0
  for (i in newLine.indices) {
    // Tabs and spaces each count as one character, whichever unit they belong to.
    if (newLine[i] == '\t' || newLine[i] == ' ') {
      newIndentSize++
    }
    else {
      break
    }
  }
  return oldIndent.repeat(newIndentSize / newIndent.length) + newIndent.subSequence(0, newIndentSize % newIndent.length) + newLine.subSequence(newIndentSize, newLine.length)
}

/**
 * Indent unit from the editor config for this document and its file address.
 */
private suspend fun findIndent(document: DocumentEntity): String {
  val configs = getOrCreateEditorConfig(document)
  return configs.makeIndent(document.location?.fileAddress)
}

/**
 * Detection is seeded with the file's indent; null when it finds no indent.
 */
private fun guessIndent(oldIndent: String, document: Text): String? {
  val guess = IndentAutoDetection.guessIndent(PatchIndentGuessStrategy(oldIndent), document)
  return guess?.indentString
}

/**
 * Example: one part "// ...", "fun a() {", "..." gives "..." then "fun a() {" with getType(1),
 * because the leading marker absorbs "// ..." and a final marker is dropped. Type indices count
 * from each part's first non-blank line.
 */
private fun makePatchLines(parts: List<Pair<Text, CodeSnippetLinePatches>>): List<PatchLine> {
  val result = mutableListOf(PatchLine("...", CodeSnippetLinePatchType.UNKNOWN))
  parts.forEachIndexed { i, it ->
    val (text, patchLines) = it
    val partLines = text.view().textLinesOfView(false)
      .dropWhile { it.asCharSequence().isBlank() }
      .dropLastWhile { it.asCharSequence().isBlank() }
    partLines.forEachIndexed ForEach@{ j, l ->
      val patchLine = l.asCharSequence()
      val line = result.lastOrNull()
      val isLastLineOmitted = line?.line.startOrEndWith("...")
      val isEndLine = i == parts.lastIndex && j == partLines.lastIndex
      when {
        patchLine.startOrEndWith("...") -> {
          if (isLastLineOmitted || isEndLine) return@ForEach
          result += PatchLine("...", CodeSnippetLinePatchType.UNKNOWN)
        }
        else -> result += PatchLine(patchLine, patchLines.getType(j))
      }
    }
  }
  return result
}

/**
 * A null receiver never matches.
 */
private fun CharSequence?.startOrEndWith(other: String): Boolean {
  this ?: return false

  return this.startsWith(other) || this.endsWith(other)
}

/**
 * Compares content character by character, whatever the CharSequence implementations.
 */
private fun equals(a: CharSequence, b: CharSequence): Boolean {
  if (a.length != b.length) return false

  for (i in a.indices) {
    if (a[i] != b[i]) return false
  }
  return true
}

/**
 * Keeps absolute line indices; yields fewer lines when the range runs past the end and none when
 * it starts past it.
 */
private fun TextLines.lineDistances(range: IntRange, newLine: PatchLine): Sequence<LineDistance> {
  return drop(range.first).take(range.last - range.first + 1).asSequence().mapIndexed { index, line ->
    LineDistance(index + range.first, line.asCharSequence(), levenshteinDistanceNormalized(line.asCharSequence(), newLine.line), newLine)
  }
}

/**
 * The start time is taken before launching so EditProgressFilter can compare edits against it;
 * collection lasts as long as the receiver scope.
 */
internal fun CoroutineScope.installCancelProgressOnEdit(editorLayout: EditorLayoutEntity, progressProvider: SimpleProgressProvider) {
  val started = System.currentTimeMillis()
  // cancels the progress once the editor changes after the start
  launch {
    query { EditProgressSource(editorLayout)() }.filter {
      EditProgressFilter(started)(it)
    }.asValuesFlow().collect(CancelProgressCollector(progressProvider))
  }
}

/**
 * Cancels only the first listed progress and does nothing when there is none.
 */
internal suspend fun SimpleProgressProvider.cancelProgress() {
  progresses?.firstOrNull()?.let {
    cancelProgress(it.id)
  }
}
