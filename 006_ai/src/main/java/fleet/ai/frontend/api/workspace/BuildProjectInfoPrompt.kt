/*
 * Builds a prompt for extracting project information from a file tree: the system message embeds
 * the request's fullFormat as the required answer format, and the tree text follows as the user
 * message.
 */
package fleet.ai.frontend.api.workspace

import fleet.ai.common.PromptBuilder
import fleet.ai.common.system
import fleet.ai.common.user

internal suspend fun PromptBuilder.buildProjectInfoPrompt(extraction: LlmExtractionRequest, fileTree: StringBuilder) {
    system(
        """
            |You are Senior Software architect.
            |You will project information from project file tree:
            |You must answer in next format:
            |```
            |${extraction.fullFormat}
            |```
            """.trimMargin()
    )
    user(fileTree.toString())
}
