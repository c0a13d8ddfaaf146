package fleet.ai.frontend.api

import fleet.ai.common.Prompt
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.withGrazieClient
import fleet.ai.frontend.api.internal.AiStreamEvent
import fleet.ai.frontend.api.internal.callLLMWithFunctions
import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.view.AiChatEmptyState
import fleet.navigation.frontend.api.AiChatType

/** A command whose slash text shows as an inlay in the chat input. */
interface AiChatCommandWithInlay {
  val inlayText: String
}

/** A command that adds an instruction to the prompt. */
interface AiChatCommandWithPrompt {
  val promptText: String
}

/** The type of a new chat: through the tasks API when that toggle is on, else the LLM chat. */
fun defaultChatType(): AiChatType = if (AiFeature.Chat.tasks.isEnabled()) AiChatType.Tasks else AiChatType.LLM

fun getEmptyState(type: AiChatType): AiChatEmptyState = when (type) {
  AiChatType.LLM, AiChatType.Tasks -> AiChatEmptyState(
    "AI Assistant",
    "Ask about your code and workspace. Use @ to add files, symbols or changes, and / for commands.",
  )
  AiChatType.AiProject, AiChatType.NewProjectTemplate -> AiChatEmptyState(
    "New Workspace",
    "Describe the project you want, and AI will generate it.",
    inputHint = { "Describe the project to generate" },
  )
  AiChatType.UnitTestGeneration -> AiChatEmptyState("Unit Tests", "AI writes unit tests for the chosen file.", inputVisible = false)
  AiChatType.WorkspaceInDocker -> AiChatEmptyState("Workspace in Docker", "AI sets up the workspace to run in a container.", inputVisible = false)
}

/** The model's whole text answer to the prompt, or the failure that stopped it. */
suspend fun requestLlmSync(prompt: Prompt): kotlin.Result<String> = runCatching {
  withGrazieClient(obtainGrazieCloudConfiguration().unwrap()) { client ->
    buildString {
      callLLMWithFunctions(client, prompt, null, null).collect { event ->
        when (event) {
          is AiStreamEvent.AiMessage -> append(event.message)
          is AiStreamEvent.AiError -> error(event.message())
          else -> Unit
        }
      }
    }
  }
}
