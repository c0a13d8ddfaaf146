// Stand-in for the host's scratch files: a new file under the system's temporary folder, opened in an editor.
package fleet.frontend.editor.scratch

import fleet.api.toFileAddress
import fleet.common.language.MediaType
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate
import java.nio.file.Files

suspend fun openScratchEditor(text: String, opts: ShowOpts = ShowOpts(), mediaType: MediaType? = null, languageId: Any? = null) {
  val extension = mediaType?.subType?.substringAfterLast('-')?.let { ".$it" } ?: ".txt"
  val file = Files.createTempFile("scratch", extension).also { Files.writeString(it, text) }
  navigate(file.toFileAddress(), opts)
}
