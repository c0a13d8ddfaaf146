package fleet.ai.frontend.actions

import ai.grazie.code.agents.AiAgentState
import elnovia.model.Action
import elnovia.model.ActionId
import fleet.ai.frontend.AiActions
import fleet.ai.frontend.api.agent.project.AiProjectGeneration
import fleet.ai.frontend.api.internal.requestWithProgress
import fleet.common.fs.SharedWorkspaceRootEntity
import java.io.File
import com.jetbrains.rhizomedb.entities
import elnovia.model.buildAction
import fleet.ai.common.ChatMessageMeta
import fleet.ai.frontend.AiActionIds
import fleet.ai.frontend.api.agent.common.AiAgentLocalBase
import fleet.ai.frontend.api.agent.project.LocalProjectExtractDependenciesAgent
import fleet.ai.frontend.api.agent.project.ProjectDeployAgent
import fleet.ai.frontend.api.cloud.obtainGrazieCloudConfiguration
import fleet.ai.frontend.api.internal.AiAgentData
import fleet.ai.frontend.api.internal.AiChatEntity
import fleet.ai.frontend.api.internal.ChatAgentMessageEntity
import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.unwrap
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.toFileAddress
import fleet.common.ai.AiProject
import fleet.common.topology.Filesystem
import fleet.frontend.actions.actions
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.navigation.frontend.api.AiChatLocation
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType
import fleet.navigation.frontend.api.aiChatViewType
import fleet.util.UID
import kotlinx.coroutines.launch
import java.nio.file.Files

/** Deploys the generated project into a container, in a new folder, showing how it goes in a new message of [chat]. */
suspend fun aiProjectDeploy(pluginScope: PluginScope, chat: AiChatEntity, data: AiAgentData.AiProjectData) {
  val projectDir = Files.createTempDirectory("ai-project").toFileAddress()
  val fs = requireNotNull(Filesystem.lookup(HostId.LOCAL))
  val agent = ProjectDeployAgent(fs, projectDir, obtainGrazieCloudConfiguration().unwrap(), data.project)
  runAgentInMessage(chat, data, agent) { state ->
    listOf(projectChunk(state.data.project, state)) + listOfNotNull(ChatMessageChunk.ProjectInDockerChunk(projectDir).takeIf { state is AiAgentState.Completed })
  }
}

/** Finds what the project in [projectDir] needs to be built, and writes it there, in a new message of [chat]. */
suspend fun localProjectDeploy(pluginScope: PluginScope, chat: AiChatEntity, projectDir: FileAddress) {
  val agent = LocalProjectExtractDependenciesAgent(projectDir, obtainGrazieCloudConfiguration().unwrap())
  runAgentInMessage(chat, AiAgentData.DependenciesData(projectDir), agent) { state -> listOf(projectChunk(state.data.project, state)) }
}

/** The action that writes the generated [project] into a new folder and adds it to the workspace. */
fun aiProjectCreateAction(pluginScope: PluginScope, project: AiProject): Action =
  buildAction(AiActions.AiProjectCreate.trigger, AiActions.AiProjectCreate.name) {
    callback {
      pluginScope.launch {
        val dir = Files.createTempDirectory("ai-project").toFileAddress()
        AiProjectGeneration.writeToFs(requireNotNull(Filesystem.lookup(HostId.LOCAL)), dir, project.content)
        change { shared { new(SharedWorkspaceRootEntity) { it[SharedWorkspaceRootEntity.dirAddressAttr] = dir } } }
      }
    }
  }

/** The action that deploys [project] into a container, in the chat of the message [messageUID]; none without a message. */
fun aiProjectDeployAction(pluginScope: PluginScope, project: AiProject, messageUID: UID?): Action? = messageUID?.let {
  buildAction(ActionId("ai/project-deploy"), "Open Workspace in Docker") {
    val tabReq = required(AiDataKeys.aiChatTab)
    callback {
      val tab = getValue(tabReq)
      pluginScope.launch { pluginScope.requestWithProgress(tab) { aiProjectDeploy(pluginScope, tab.chat, AiAgentData.AiProjectData(project)) } }
    }
  }
}

/** Whether a docker command is on the PATH. */
fun isDockerAvailable(): Boolean = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, "docker").canExecute() }

/** The action that opens the chat used last, other than the one shown. */
fun ContributionScope.registerGotoRecentChatAction() {
  actions(buildAction(AiActionIds.recentChats, "Recent Chats") {
    callback {
      val current = actionContext[AiDataKeys.aiChatTab]?.chat
      val chat = AiChatEntity.all().filter { it != current }
        .maxByOrNull { chat -> entities(ChatComponentEntity.ParentChatAttr, chat).maxOfOrNull { it.time } ?: -1L }
      if (chat != null) coroutineScope.launch {
        navigate(aiChatViewType, AiChatLocation(chat.uid, AiChatSource.User, chat.type ?: AiChatType.LLM))
      }
    }
  })
}

private fun projectChunk(project: AiProject, state: AiAgentState<*>) = ChatMessageChunk.ProjectTemplateChunk(
  project,
  ChatMessageChunk.ProjectTemplateChunk.Options(false, state is AiAgentState.InProgress, false, state !is AiAgentState.InProgress, false, false, ""),
)

/** Runs the agent, showing each of its states in a new agent message of [chat]. */
private suspend fun <T> runAgentInMessage(chat: AiChatEntity, data: AiAgentData, agent: AiAgentLocalBase<T>, chunks: (AiAgentState<T>) -> List<ChatMessageChunk>) {
  val message = change { shared { ChatAgentMessageEntity(UID.random(), chat, emptyList(), ChatMessageMeta.InProgress("", true), data, false) } }
  agent.run(emptyList()) { state ->
    change {
      shared {
        message.chunkedContent = chunks(state)
        message.meta = when (state) {
          is AiAgentState.InProgress -> ChatMessageMeta.InProgress((state.progressTitle + "\n" + state.progressMessage).trim(), true)
          is AiAgentState.Error -> ChatMessageMeta.Error(state.type, state.message, state.debugInfo)
          is AiAgentState.Completed -> null
        }
        message.finished = state !is AiAgentState.InProgress
      }
    }
  }
}
