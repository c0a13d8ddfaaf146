/*
 * Sets the refactored client's experimental options: titles for extract and inline refactorings,
 * code-lens adapters for run configurations and highlights, settings that need a server restart,
 * and a per-host check for linearizing writes.
 */
package fleet.rust.workspace

import fleet.rust.common.RustPluginSettings
import fleet.workspace.relsp.api.ExtractRefactoringConfiguration
import fleet.workspace.relsp.api.LspClientConfigurator

internal object RefactoredExperimentalOptions : (LspClientConfigurator.ExperimentalOptionsBuilder) -> Unit {
  override fun invoke(builder: LspClientConfigurator.ExperimentalOptionsBuilder) {
    // Maps server action titles to refactoring kinds, for example Extract into function to method.
    // The prefixes and inline titles are passed on as given.
    builder.extractRefactoringConfiguration =
      ExtractRefactoringConfiguration(
        mapOf(
          "Extract into variable" to "variable",
          "Extract into function" to "method"
        ),
        listOf("let ", "fn "),
        setOf("Inline variable", "Inline into all callers")
      )
    builder.getRunConfigsFromCodeLenses = RefactoredRunConfigsFromCodeLenses(RustAnalyzer)
    builder.codeLens2Highlight = RefactoredCodeLens2Highlight(RustAnalyzer)
    // Changing either of these settings needs a server restart.
    builder.requireServerRestartOptions = setOf(RustPluginSettings.rustServerPath, RustPluginSettings.rustServerExtraEnv)

    builder.linearizeWritesAndHighlighting = RefactoredLinearizeWrites
  }
}
