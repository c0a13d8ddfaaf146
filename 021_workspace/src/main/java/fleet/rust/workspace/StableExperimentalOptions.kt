/*
 * Sets the stable client's experimental options: titles for extract and inline refactorings,
 * code-lens adapters for run configurations and highlights, settings that need a server restart,
 * and a per-host check for linearizing writes.
 */
package fleet.rust.workspace

import fleet.rust.common.RustPluginSettings
import fleet.workspace.lsp.api.ExtractRefactoringConfiguration
import fleet.workspace.lsp.api.LspClientConfigurator

internal object StableExperimentalOptions : (LspClientConfigurator.ExperimentalOptionsBuilder) -> Unit {
  override fun invoke(builder: LspClientConfigurator.ExperimentalOptionsBuilder) {
    // Maps server action titles to refactoring kinds, for example Extract into variable to
    // variable. The prefixes and inline titles are passed on as given.
    builder.extractRefactoringConfiguration =
      ExtractRefactoringConfiguration(
        mapOf(
          "Extract into variable" to "variable",
          "Extract into function" to "method"
        ),
        listOf("let ", "fn "),
        setOf("Inline variable", "Inline into all callers")
      )
    builder.getRunConfigsFromCodeLenses = StableRunConfigsFromCodeLenses(RustAnalyzer)
    builder.codeLens2Highlight = StableCodeLens2Highlight(RustAnalyzer)
    // Changing either of these settings needs a server restart.
    builder.requireServerRestartOptions = setOf(RustPluginSettings.rustServerPath, RustPluginSettings.rustServerExtraEnv)

    builder.linearizeWritesAndHighlighting = StableLinearizeWrites
  }
}
