/*
 * Returns a workspace file's text to the language model, given a file name or path. An exact path
 * lookup is tried first, and that file's raw bytes are decoded and returned. Otherwise the input
 * is cut to the part after its last separator, workspace files are searched (at most 50), and a
 * match whose base name ends with the requested stem is preferred. Each match is opened as a
 * document, large ones also get a syntax structure section, and the output is capped at 7000 AI
 * tokens. `create` builds a progress chunk naming the requested path, or null when the argument is
 * missing.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import andel.text.charSequence
import fleet.ai.common.countAiTokens
import fleet.ai.common.takeAiTokens
import fleet.ai.frontend.api.findFileByPath
import fleet.ai.frontend.api.getSyntaxTreeContext
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.api.nameWithoutExtension
import fleet.api.readFile
import fleet.common.document.languageId
import fleet.common.document.openTextDocument
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.ai.frontend.api.relativeToRoot
import fleet.common.topology.Filesystem
import fleet.common.waitForWorkspaceDocumentService
import fleet.frontend.lang.initSyntax
import fleet.frontend.ui.gotoPanel.getWorkspaceFiles
import fleet.kernel.change
import fleet.util.async.catching
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toCollection
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
object GetFileTool : AiFunctionTool(), AiToolChunkProducer {
  override val name: String = "get-file"
  override val description: String = """
    |Return structure and code of certain file by filename/path.
    |Call tool $name if you need content of file.
    |Do not call $name if user already attached the file.
  """.trimMargin()

  private val FileNameArg = LLMToolArgument.string(
    name = "filename",
    description = "Name of file of interest",
  )

  override fun schema(): JsonObject = schema(FileNameArg)

  override fun create(values: JsonObject): ChatMessageChunk? {
    val relativePath = FileNameArg.optional(values) ?: return null
    return ChatMessageChunk.Function.PersistentProgress("Reading file…\n$relativePath")
  }

  override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage? {
    val fileNameOrPath = FileNameArg.required(values).substringBeforeLast(":") // drop a ':'-suffix after the path
    val fileById = findFileByPath(fileNameOrPath)
    if (fileById != null) {
      val fs = requireNotNull(Filesystem.lookup(fileById.hostId)) {
        "Filesystem not found"
      }
      val fileBytes = readFile(fs, fileById.path).getOrThrow()
      return FunctionResponse(this, fileBytes.decodeToString())
    }

    // Each workspace root supplies its own separator. The first one present in the input decides
    // the name: for example, "src/a/Foo.kt" with "/" becomes "Foo.kt", and input with no separator
    // is used whole.
    val possibleSeparators = SharedWorkspaceRootEntity.all().map { it.dirAddress.path.separator }
    val fileName = possibleSeparators.firstNotNullOfOrNull { separator ->
      fileNameOrPath.takeIf { separator in it }?.substringAfterLast(separator)
    } ?: fileNameOrPath

    // A failed search is treated like an empty result, so the tool then answers that the file was
    // not found.
    val fileAddresses = catching { getWorkspaceFiles(fileName, 50) }.getOrNull()
                          ?.map { it.fileAddress } ?: emptyList()
    // For "Foo.kt" the stem is "Foo", so an address named Foo.kt (base "Foo") is kept alone. The
    // first address whose base name ends with the stem wins; if none does, every result is kept.
    val fileAddressesFiltered = fileAddresses.find {
      it.nameWithoutExtension.endsWith(fileName.substringBeforeLast("."))
    }?.let { listOf(it) } ?: fileAddresses

    var totalTokens = 0
    val fileContents = mutableListOf<String>()
    val documentService = waitForWorkspaceDocumentService()
    // `totalTokens` is updated inside `mapNotNull` before `takeWhile` checks it. So the file that
    // pushes the sum past 7000 is dropped and collection stops there. Documents that open to null
    // are skipped without adding to the sum.
    fileAddressesFiltered.asFlow().mapNotNull { fileAddress ->
      openTextDocument(documentService, fileAddress) { document ->
        val relativePath = fileAddress.relativeToRoot()?.joinToString(true) ?: "temporary file"
        val wholeText = document.text.view().charSequence().toString()
        val text = buildString {
          appendLine("File: $relativePath")
          appendLine()
          // large files also get their syntax structure
          if (countAiTokens(wholeText) > 4000) {
            // Syntax is set up inside a `change` only when the document has no language id, so
            // that a structure can then be built for it.
            if (document.languageId == null) {
              change {
                initSyntax(document)
              }
            }
            val structure = getSyntaxTreeContext(document, relativePath)
            if (structure != null) {
              appendLine("File structure:")
              appendLine(getFormattedContext(structure, false))
              appendLine()
            }
          }

          appendLine("File content:")
          appendLine(wholeText)
        }.takeAiTokens(7000)
        totalTokens += countAiTokens(text)
        text
      }
    }.takeWhile { totalTokens <= 7000 }.toCollection(fileContents)

    if (fileContents.isEmpty()) {
      return FunctionResponse(this, "File is not found.")
    }

    // Joining adds newline separators between files, so the combined text is capped once more.
    return FunctionResponse(
      this,
      fileContents.joinToString("\n").takeAiTokens(7000)
    )
  }
}
