/*
 * Turns a Markdown reply into ordered chunks, with prose becoming MarkdownText and fenced code
 * becoming CodeSnippet. buildIntermediateChunks walks the CommonMark tree once and merges leaf
 * text into the trailing text chunk. A fence tagged patch holds key=value lines, and it adds a
 * located snippet only when its path and type resolve. The next ordinary fence then overwrites
 * that snippet, keeping its location and type. It takes code stripped of +/- markers by
 * computeLinePatches and fills in a document version.
 */
package fleet.ai.frontend.api.internal

import fleet.api.FileAddress
import fleet.util.UID
import com.jetbrains.rhizomedb.entity
import fleet.ai.frontend.api.findFileByPath
import fleet.common.document.DocumentFileEntity
import fleet.common.document.version
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.CompositeASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.ast.visitors.Visitor
import org.intellij.markdown.flavours.commonmark.CommonMarkFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

sealed interface IntermediateChunk {
  data class MarkdownText(val content: String) : IntermediateChunk
  /**
   * identity is the source offset of the fence body, or 0 for a snippet built from a patch fence;
   * linePatches keys are zero-based lines of content.
   */
  data class CodeSnippet(
    val content: String,
    val language: String?,
    val identity: Int,
    val location: FileAddress?,
    val type: CodeSnippetType?,
    val documentVersion: UID?,
    val linePatches: CodeSnippetLinePatches,
  ) : IntermediateChunk
}

/**
 * Only these children hold a fence body, so fence markers and the language tag are left out.
 */
private val CodeFenceContentElementTypes = arrayOf(MarkdownTokenTypes.CODE_FENCE_CONTENT, MarkdownTokenTypes.EOL)

internal fun buildIntermediateChunks(content: String): List<IntermediateChunk> {
  val tree = MarkdownParser(CommonMarkFlavourDescriptor()).buildMarkdownTreeFromString(content)
  val chunks = mutableListOf<IntermediateChunk>()

  object : Visitor {
    override fun visitNode(node: ASTNode) {
      when (node.type) {
        MarkdownElementTypes.CODE_FENCE -> {
          val language = node.children.firstOrNull { it.type == MarkdownTokenTypes.FENCE_LANG }?.getTextInNode(content)
          val snippetContentNodes = node.collectCodeFenceContent()
          // Null for a fence with no body, which the non-patch path then skips.
          val snippetIdentity = snippetContentNodes.firstOrNull()?.startOffset
          val codeUnstripped = snippetContentNodes.joinToString("") { it.getTextInNode(content) }
          if (language == "patch") {
            // For example, lines path=src/A.kt and type=Full give those two keys; type must equal
            // a CodeSnippetType entry name exactly.
            val patchInformation = parseApplierInfo(codeUnstripped)
            val patchFileEntity = patchInformation["path"]?.let { findFileByPath(it) }
            val patchType = CodeSnippetType.entries.firstOrNull { it.name == patchInformation["type"] }
            if (patchFileEntity != null && patchType != null) {
              chunks.add(
                IntermediateChunk.CodeSnippet(
                  content = codeUnstripped,
                  language = "patch",
                  identity = 0,
                  location = patchFileEntity,
                  type = patchType,
                  documentVersion = null,
                  linePatches = CodeSnippetLinePatches(),
                )
              )
            }
            // A patch fence whose path or type fails to resolve is dropped entirely.
            return
          }
          if (codeUnstripped.isBlank() || snippetIdentity == null) return
          // An earlier snippet with the same identity (or a patch snippet) is replaced instead of adding a new one
          val partialSnippetChunkIndex = chunks.indexOfLast {
            it is IntermediateChunk.CodeSnippet && (it.language == "patch" || it.identity == snippetIdentity)
          }
          val (code, linePatches) = computeLinePatches(codeUnstripped)

          if (partialSnippetChunkIndex == -1) {
            chunks.add(
              IntermediateChunk.CodeSnippet(
                identity = snippetIdentity,
                content = code,
                language = language?.toString(),
                location = null,
                documentVersion = null,
                type = CodeSnippetType.Example,
                linePatches = linePatches
              )
            )
            return
          }
          val last = chunks[partialSnippetChunkIndex] as IntermediateChunk.CodeSnippet
          // A stored version wins; otherwise it is the version of the document behind the file
          // entity matching the patch location, or null if either lookup fails.
          val storedVersion = last.documentVersion
                              ?: last.location?.let { fileEntityPath ->
                                entity(DocumentFileEntity.fileAddressAttr, fileEntityPath)?.let { dbFileEntity ->
                                  dbFileEntity.document?.version
                                }
                              }

          // Location and type carry over from the patch snippet, but language becomes the fence's
          // own, so this snippet no longer matches as a patch.
          chunks[partialSnippetChunkIndex] =
            last.copy(content = code.trimEnd('\n'), language = language?.toString(), identity = snippetIdentity, documentVersion = storedVersion, linePatches = linePatches)
        }
        else -> when (node) {
          is CompositeASTNode -> node.children.forEach(::visitNode)
          else -> {
            val text = node.getTextInNode(content)
            val last = chunks.lastTextItem()
            // lastTextItem has already removed the previous text chunk, so when both are blank
            // that whitespace-only chunk is dropped.
            if (last.content.isNotBlank() || text.isNotBlank()) {
              chunks.add(last.copy(content = last.content + text))
            }
          }
        }
      }
    }
  }.visitNode(tree)

  return chunks
}

/**
 * Every line is written back with a newline, minus a leading + or -, whose zero-based index is
 * recorded. For example, a\n-b\n+c gives a\nb\nc\n with {1: REMOVE, 2: UNKNOWN}.
 */
fun computeLinePatches(code: String): Pair<String, CodeSnippetLinePatches> {
  val lines = code.lines()
  val linesDiffs = mutableMapOf<Int, CodeSnippetLinePatchType>()
  val codeSnippet = buildString {
    lines.forEachIndexed { idx, line ->
      val first = line.firstOrNull()
      if (first != '+' && first != '-') {
        appendLine(line)
      } else {
        linesDiffs[idx] = when (line.firstOrNull()) {
          '-' -> CodeSnippetLinePatchType.REMOVE
          else -> CodeSnippetLinePatchType.UNKNOWN
        }
        appendLine(line.substring(startIndex = 1))
      }
    }
  }
  return codeSnippet to CodeSnippetLinePatches(linesDiffs)
}

/**
 * Each line splits at its first =, so k=a=b maps k to a=b; lines without = are skipped and a
 * repeated key keeps its last value.
 */
private fun parseApplierInfo(content: String): Map<String, String> =
  content
    .trim()
    .split("\n")
    .mapNotNull { line -> line.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
    .toMap()

private fun ASTNode.collectCodeFenceContent(): List<ASTNode> =
  children.filter { it.type in CodeFenceContentElementTypes }
    .dropWhile { it.type == MarkdownTokenTypes.EOL }
    .dropLastWhile { it.type == MarkdownTokenTypes.EOL }


/**
 * Pops a trailing MarkdownText for the caller to re-add merged; otherwise it removes nothing and
 * returns an empty chunk.
 */
private fun MutableList<IntermediateChunk>.lastTextItem(): IntermediateChunk.MarkdownText = lastOrNull().let {
  when (it) {
    is IntermediateChunk.MarkdownText -> {
      removeAt(size.dec().coerceAtLeast(0))
      it
    }
    else -> IntermediateChunk.MarkdownText("")
  }
}
