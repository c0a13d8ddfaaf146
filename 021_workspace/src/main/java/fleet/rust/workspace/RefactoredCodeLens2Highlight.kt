/*
 * Wraps the analyzer's code-lens-to-highlight conversion in a suspend function object so the
 * refactored options can store it as a value.
 */
package fleet.rust.workspace

import andel.text.Text
import fleet.api.HostId
import fleet.protocol.code.daemon.DaemonApi
import org.eclipse.lsp4j.CodeLens

internal class RefactoredCodeLens2Highlight(val rustAnalyzer: RustAnalyzer) : suspend (Long, Text, HostId, CodeLens) -> DaemonApi.Highlight {
  override suspend fun invoke(modificationStamp: Long, text: Text, hostId: HostId, codeLens: CodeLens): DaemonApi.Highlight {
    return rustAnalyzer.codeLens2Highlight(modificationStamp, text, hostId, codeLens)
  }
}
