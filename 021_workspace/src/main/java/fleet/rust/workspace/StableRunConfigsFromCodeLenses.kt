/*
 * Wraps run-configuration extraction as a function object. Given a Json instance, a host and code
 * lenses, it returns run tasks keyed by position, all computed by the analyzer.
 */
package fleet.rust.workspace

import fleet.api.HostId
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Position

internal class StableRunConfigsFromCodeLenses(val rustAnalyzer: RustAnalyzer) : (Json, HostId, List<CodeLens>) -> Map<Position, RunTask> {
  override fun invoke(json: Json, hostId: HostId, codeLenses: List<CodeLens>): Map<Position, RunTask> {
    return rustAnalyzer.getRunConfigsFromCodeLenses(json, hostId, codeLenses)
  }
}
