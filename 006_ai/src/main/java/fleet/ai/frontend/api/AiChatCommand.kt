/*
 * Models the commands the AI chat frontend can run as one sealed hierarchy, each carrying a
 * display name, a slash command string and an enabled predicate. Singleton objects are fixed
 * commands, while data classes carry request payloads such as prompts, attachments, snippets or
 * task calls. The companion object gathers the eight singleton objects into the list of inline
 * commands. SearchDocs also adds inlay text and a fixed prompt through two extra interfaces.
 */
package fleet.ai.frontend.api

import ai.grazie.model.task.exec.TaskCall

import fleet.ai.common.AiChatSnippetAttach
import fleet.ai.common.MessagePresentation
import fleet.ai.common.Prompt
import fleet.ai.frontend.api.cloud.isJetBrainsLicense
import fleet.ai.frontend.api.workspace.WorkspaceInfo
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.attachments.AiAttachment
import fleet.ai.frontend.attachments.AiAttachmentSnippet
import fleet.api.FileAddress
import fleet.common.ai.aiProjectTemplateAvailable
import fleet.common.document.DocumentEntity

/**
 * enabled is a function rather than a Boolean, so each caller gets a fresh answer from the current
 * license, workspace or template state; subclasses that leave displayName and command at their
 * empty defaults have no slash command of their own.
 */
sealed class AiChatCommand(
  val displayName: String = "",
  val command: String = "",
  val enabled: () -> Boolean
) {
  data object NewChatTab : AiChatCommand(
    displayName = "Start New Chat",
    command = "/chat_new",
    enabled = { true },
  )

  data object Regenerate : AiChatCommand(
    displayName = "Regenerate Response",
    command = "/chat_regenerate",
    enabled = { true },
  )

  data object Stop : AiChatCommand(
    displayName = "Stop Responding",
    command = "/chat_stop",
    enabled = { true },
  )

  /**
   * The license check runs each time enabled is called, so this command can appear or vanish
   * without the object being rebuilt.
   */
  data object ShowChatRawContent : AiChatCommand(
    displayName = "Show Chat Raw Content",
    command = "/chat_raw_content",
    enabled = ::isJetBrainsLicense,
  )

  data object SearchDocs : AiChatCommand(
    displayName = "Search in Documentation",
    command = "/docs",
    enabled = { true },
  ), AiChatCommandWithInlay, AiChatCommandWithPrompt {
    // The inlay shows the same text as the slash command, "/docs".
    override val inlayText: String = command
    // Fixed instruction that this command supplies through AiChatCommandWithPrompt, pointing the
    // request at the named documentation tool.
    override val promptText: String = "You must use `ask-documentation-v2` tool for this query."
  }

  /**
   * singleOrNull yields null for zero or several entities, so the command is enabled only when
   * exactly one exists and its info differs from WorkspaceInfo.Empty.
   */
  data object WorkspaceInfoCmd : AiChatCommand(
    displayName = "Workspace Info",
    command = "/workspace_info",
    enabled = {
      val workspaceInfo = WorkspaceInfoEntity.all().singleOrNull()
      workspaceInfo != null && workspaceInfo.info != WorkspaceInfo.Empty
    })

  data object AiProjectChatTab : AiChatCommand(
    displayName = "Generate New Workspace",
    command = "/workspace_new",
    enabled = ::aiProjectTemplateAvailable,
  )

  data object ShowFeatureKeys : AiChatCommand(
    displayName = "AI Features",
    command = "/features",
    enabled = ::isJetBrainsLicense,
  )

  /**
   * Sends a [prompt] together with its [presentations].
   */
  data class SendPrompt(val prompt: Prompt, val presentations: List<MessagePresentation>) : AiChatCommand(
    enabled = { false },
  )

  /**
   * A new request built from the user input, attachments, snippets and a presentation.
   */
  data class NewRequest(
    val userInput: String,
    val attachments: List<Pair<AiAttachment, Long>>,
    val snippets: List<Pair<AiAttachmentSnippet, Long>>,
    val presentation: MessagePresentation
  ) : AiChatCommand(enabled = { false })

  /**
   * Invokes a task [call] shown with the given [presentation].
   */
  data class CallTask(val call: TaskCall, val presentation: MessagePresentation) : AiChatCommand(enabled = {false})

  /**
   * Attaches snippets to the chat.
   */
  data class AttachSnippets(val snippets: List<AiChatSnippetAttach>) : AiChatCommand(enabled = { false })

  /**
   * Requests unit test generation for [documentUnderTest] using the given [prompt].
   */
  data class GenerateUnitTests(
    val prompt: Prompt,
    val presentations: List<MessagePresentation>,
    val documentUnderTest: DocumentEntity
  ) : AiChatCommand(
    displayName = "Unit Test Generation",
    command = "/chat_generate_unit_tests",
    enabled = { true },
  )

  /**
   * Uses the same template-availability predicate as AiProjectChatTab, so this request is enabled
   * exactly when that command is.
   */
  data class DeployProjectRequest(val projectDir: FileAddress) : AiChatCommand(
    enabled = ::aiProjectTemplateAvailable,
  )

  /**
   * Carries attachments paired with Long values in the same shape as NewRequest, but is gated by
   * template availability instead of being fixed to false.
   */
  data class AiProjectRequest(
    val userInput: String,
    val attachments: List<Pair<AiAttachment, Long>>,
  ) : AiChatCommand(
    enabled = ::aiProjectTemplateAvailable,
  )

  companion object {
    // The list is built once on first access and then reused; GenerateUnitTests has a command
    // string but is left out, as are all data classes.
    val inlineCommands: List<AiChatCommand> by lazy {
      listOf(
        NewChatTab,
        ShowChatRawContent,
        Stop,
        Regenerate,
        ShowFeatureKeys,
        WorkspaceInfoCmd,
        AiProjectChatTab,
        SearchDocs,
      )
    }
  }
}
