/*
 * Builds a prompt asking the model to list project libraries: the system message demands a fenced
 * libraries block of name:version lines, and the user message carries the given file contents.
 */
package fleet.ai.frontend.api.workspace

import fleet.ai.common.PromptBuilder
import fleet.ai.common.system
import fleet.ai.common.user

internal suspend fun PromptBuilder.buildLibrariesPrompt(filesContent: String) {
    system(
        """
                You are Senior Software architect.
                You will extract libraries used in the project from provided files.
                You must answer in next format:
                ```libraries
                library_name1:version
                library_name2:version
                ```
            """.trimIndent()
    )
    user(filesContent)
}
