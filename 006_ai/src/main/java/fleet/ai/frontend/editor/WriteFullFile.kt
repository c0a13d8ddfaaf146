/*
 * Creates the file and then writes the snippet's full content to it as UTF-8 bytes.
 */
package fleet.ai.frontend.editor

import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.writeFile
import fleet.common.topology.Filesystem

internal suspend fun writeFullFile(
  fs: Filesystem,
  file: FileAddress,
  fullFile: ChatMessageChunk.CodeSnippet
) {
  // The cast throws ClassCastException unless fs implements FsApi. After it, fs is smart-cast for
  // the calls below.
  fs as FsApi
  fs.createFile(file.path)
  val content = fullFile.content().encodeToByteArray()
  fs.writeFile(file.path, content)
}
