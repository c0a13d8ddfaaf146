/*
 * Sealed set of project-generation stages, each carrying the progress label it shows.
 */
package fleet.ai.frontend.api.agent.project

sealed class AiProjectStep(val progress: String) {
    data object Reasoning : AiProjectStep("Generating plan…")
    data object FileTree : AiProjectStep("Generating file tree…")
    /**
     * Only the file name is shown: path "src/App.kt" gives "Generating App.kt…".
     */
    data class FileContent(val path: String) :
        AiProjectStep("Generating ${path.substringAfterLast("/")}…")

    data class FileValidation(val path: String) :
        AiProjectStep("Validating ${path.substringAfterLast("/")}…")
}
