/*
 * Builds and streams AI chat requests. requestAndCollect opens a gateway client, creates the
 * visible reply message, picks the history and tool list, and feeds each streamed event into that
 * message. callGrazie sends Tasks chats to callTask and all other chats through a prompt made of
 * history, tools and a system prompt. The system prompt is assembled from workspace info, optional
 * applier text, tool usage notes, a terminal snippet rule, file link rules and commit rules.
 * Feature flags decide which tools and prompt sections are included, and the same tool list feeds
 * both the request and its usage text.
 */
package fleet.ai.frontend.api.internal

import fleet.ai.frontend.functions.GetCurrentCodeTool
import fleet.ai.frontend.functions.GetDirectoriesTool
import fleet.ai.frontend.functions.InvokeActionTool
import fleet.ai.frontend.functions.ChangeSettingTool
import fleet.ai.frontend.functions.PrintContextTool
import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.tools.LLMFunctionTool
import fleet.ai.common.Prompt
import fleet.ai.common.prompt
import fleet.ai.common.prompts.actionModelId
import fleet.ai.common.promptContextBuilder
import fleet.ai.common.promptContextScopedBuild
import fleet.ai.common.system
import fleet.ai.frontend.api.cloud.GrazieCloudConfiguration
import fleet.ai.frontend.api.cloud.withGrazieClient
import fleet.ai.frontend.api.internal.AiStreamEvent.AiError
import fleet.ai.frontend.api.internal.AiStreamEvent.AiMessage
import fleet.ai.frontend.api.workspace.WorkspaceInfo
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.editor.applierPrompt
import fleet.ai.frontend.functions.AiCreateActionButton
import fleet.ai.frontend.functions.AiToolWithUsagePrompt
import fleet.ai.frontend.functions.AskDocumentationTool
import fleet.ai.frontend.functions.ContextRetrievalTool
import fleet.ai.frontend.functions.CreateProjectTool
import fleet.ai.frontend.functions.GetFileTool
import fleet.ai.frontend.functions.GetObjectTool
import fleet.ai.frontend.functions.ListDirTool
import fleet.ai.frontend.functions.QuestionUserTool
import fleet.ai.frontend.functions.ReadFileTool
import fleet.ai.frontend.functions.RunGitCommandTool
import fleet.ai.frontend.functions.RunTerminalCommandTool
import fleet.ai.frontend.functions.SemanticSearchTool
import fleet.ai.frontend.functions.assignThread
import fleet.ai.frontend.markdown.InlineLinkInfo.Companion.encodeToMarkdown
import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.settings.aiActionButtonsInChat
import fleet.ai.frontend.settings.aiApplierEnabled
import fleet.ai.frontend.settings.aiThreadsEnabled
import fleet.common.ai.aiProjectTemplateAvailable
import fleet.common.fs.name
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.getDisplayName
import fleet.frontend.workspace.shortPath
import fleet.git.frontend.RepositoryEntity
import fleet.kernel.plugins.PluginScope
import fleet.navigation.frontend.api.AiChatType
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance

internal data object LLMRequests

suspend fun requestAndCollect(
  pluginScope: PluginScope,
  aiTab: AiAssistantTabEntity,
  configuration: GrazieCloudConfiguration,
  purpose: String,
) {
  val chat = aiTab.chat

  withGrazieClient(configuration) { client ->
    createNewVisibleMessage(pluginScope, chat) { visibleMessage ->
      val functions = collectChatFunctions(pluginScope, aiTab, visibleMessage)
      // With threads enabled only the current thread's messages are sent; otherwise the last
      // historyLength messages are used, so with historyLength 10 and 25 messages, messages 16 to
      // 25 go out.
      val chatHistory = if (aiThreadsEnabled()) {
        chat.historyByCurrentThread()
      }
      else {
        chat.history().takeLast(aiTab.historyLength)
      }

      llmLogger.info { "Chat request [threads=${aiThreadsEnabled()}]: messagesCount=${chatHistory.size}" }

      // These background jobs run alongside the streaming below. Without threads the chat is named
      // only while the history has at most two user messages, so only the start of a conversation
      // is renamed.
      if (aiThreadsEnabled()) {
        async {
          assignThread(chat)
        }
      }
      else if (chatHistory.count { it.role == AiChatRole.User } <= 2) {
        async {
          assignChatName(chat)
        }
      }

      callGrazie(chat, client, chatHistory, functions, purpose)
        .collect { event ->
          if (event is AiError.ExceededLimitOfFunctionCalls) {
            // need to restart request with 0 functions to compose meaningful user's response
            callGrazie(chat, client, chatHistory, emptyList(), purpose)
              .filterIsInstance<AiMessage>()
              .collect {
                // Only AiMessage chunks from the retry are appended; errors and other events from
                // the second stream are dropped.
                updateMessageWithNewChunk(it.message, visibleMessage)
              }
          }
          else {
            // Every event other than the function-call limit error is handed to updateChatMessage,
            // which updates the visible message and the chat.
            updateChatMessage(event, visibleMessage, chat)
          }
        }
    }
  }
}

/**
 * Computes the tool list the same way a request does, so the returned text matches what would be
 * sent. With a null message, the tools that take a message UID get null.
 */
suspend fun chatSystemPrompt(pluginScope: PluginScope, tab: AiAssistantTabEntity, message: ChatMessageEntity? = null): String {
  return chatSystemPrompt(collectChatFunctions(pluginScope, tab, message))
}

internal suspend fun callGrazie(
  chat: AiChatEntity,
  client: SuspendableAPIGatewayClient,
  history: List<AiChatMessage>,
  functions: List<LLMFunctionTool>,
  purpose: String,
): Flow<AiStreamEvent> {
  // The chat uid is the session id, so every request from one chat shares a session.
  val sessionId = chat.uid
  val reporter = AiReports.Chat(chat.source)
  return when (chat.type) {
    // Tasks chats skip prompt building and the system prompt entirely; history and tools are
    // wrapped in an AiTask instead.
    AiChatType.Tasks -> callTask(client, AiTask(history, functions), sessionId, reporter)
    else -> {
      val prompt = buildPromptWithFunctions(history, functions, purpose)
      callLLMWithFunctions(client, prompt,sessionId, reporter)
    }
  }
}

private suspend fun buildPromptWithFunctions(
  history: List<AiChatMessage>,
  functions: List<LLMFunctionTool>,
  purpose: String,
): Prompt {
  // History entries whose toLLMChatMessage returns null are left out of the prompt.
  val messages = history.mapNotNull { it.toLLMChatMessage() }

  return prompt(actionModelId, purpose, messages, functions, 0.5, 10) {
    // The system prompt is built from the same functions list, so on the retry with no tools its
    // tools usage section has no tool entries.
    system(chatSystemPrompt(functions))
  }
}

internal fun collectChatFunctions(
  pluginScope: PluginScope,
  aiTab: AiAssistantTabEntity,
  visibleMessage: ChatMessageEntity?,
): List<LLMFunctionTool> {
  // The tool order here is the order the model receives them in. The action button, terminal and
  // create project tools depend on settings or availability.
  return buildList<LLMFunctionTool> {
    add(ContextRetrievalTool)
    add(QuestionUserTool(pluginScope, aiTab, visibleMessage?.messageUID))
    if (aiActionButtonsInChat()) add(AiCreateActionButton())
    add(ListDirTool)
    add(ReadFileTool)
    add(GetFileTool)
    add(GetObjectTool)
    add(SemanticSearchTool)
    add(GetCurrentCodeTool)
    add(GetDirectoriesTool)
    add(InvokeActionTool)
    add(ChangeSettingTool)
    add(PrintContextTool)

    if (AiFeature.Chat.terminal.isEnabled) {
      add(RunTerminalCommandTool)
    }

    add(RunGitCommandTool)

    if (aiProjectTemplateAvailable()) {
      add(CreateProjectTool)
    }

    // The documentation tool is added only when create returns a non-null tool for this chat.
    AskDocumentationTool.create(aiTab.chat, visibleMessage?.messageUID)?.let { add(it) }
  }
}

private fun chatSystemPrompt(
  functions: List<LLMFunctionTool>,
): String {
  // The name chosen here is substituted everywhere ideName appears in the prompt text below.
  val ideName = if (AiFeature.Air.enabled.isEnabled) "Air" else "Fleet"

  // trimMargin removes everything up to each leading '|'. Sections that return an empty string,
  // such as the applier or commit rules when disabled, leave only blank lines behind.
  return """
  |# You are AI assistant in JetBrains IDE $ideName.
  |You MUST discuss ONLY PROGRAMMING, CODE and PROJECT RELATED TOPICS. FOR ALL OTHER TOPICS you MUST say you cannot discuss them.
  |ALWAYS consider that project can have domain specific entities before refusing to discuss them.
  |$ideName is a next-generation AI powered IDE by JetBrains.
  |
  |JetBrains $ideName uses the concept of Workspace to define the scope of the code you are working on. 
  |In practical terms, a workspace is a folder, either on a local or remote system, that contains the files you need for development.
  |So, when you are referring to project ALWAYS use the term "workspace".
  |
  |${openedWorkspaceRootsPrompt()}
  |
  |
  |${if(aiApplierEnabled()) applierPrompt() else ""}
  |
  |
  |${functionsUsagePrompt(functions)}
  |
  |
  |${scriptsInstruction()}
  |
  |
  |${fileLinksFormatRules()}
  |
  |
  |${commitFormatRules()}
  """.trimMargin()
}

/**
 * Only tools implementing AiToolWithUsagePrompt contribute, each inside its own scoped section
 * titled with the tool name followed by " tool". Other tools add no text.
 */
fun functionsUsagePrompt(functions: List<LLMFunctionTool>): String = promptContextBuilder("Tools usage").apply {
  functions.filterIsInstance<AiToolWithUsagePrompt>().forEach { tool ->
    scoped("${tool.name} tool") { tool.usagePrompt(this) }
  }
}.build()


private fun openedWorkspaceRootsPrompt(): String {
  // Workspace info entities take priority. Recent workspaces are used only when none exist.
  val roots = WorkspaceInfoEntity.all()
  // Recent workspaces hidden from the system dock are excluded, and the newest loadedDate comes
  // first. A missing date counts as 0L, so those entries sort last.
  val recent = RecentWorkspace.all().filterNot { it.hiddenFromSystemDock }.sortedByDescending {
    it.loadedDate ?: 0L
  }
  return if (roots.isEmpty()) promptContextScopedBuild("Recent workspaces information") {
    recent.forEach {
      context(it.getDisplayName(), it.shortPath())
    }
  }
  else promptContextScopedBuild("Opened workspace information") {
    // Roots whose info equals WorkspaceInfo.Empty are skipped, so this section can end up with no
    // entries.
    roots.filter { it.info != WorkspaceInfo.Empty }.forEach {
      val root = it.root
      val info = it.info
      // Each root gets a heading entry of its name and markdown-encoded folder, followed by the
      // detailed fields.
      context(root.name(), encodeToMarkdown(root.dirAddress))
      context("Name", root.name())
      context("Folder", encodeToMarkdown(root.dirAddress))
      context("Description", info.shortDescription)
      context("Code languages", info.mainLanguages.joinToString())
      // Only the toolchain keys are listed, joined with commas.
      context("Toolchains", info.toolchains.keys.joinToString())
    }
  }
}

private fun fileLinksFormatRules() =
  promptContextScopedBuild("File links") {
    // These rules fix the link format the chat's markdown rendering expects for files.
    rule("All file mentions from Assistant should be provided as markdown links ALWAYS in the format: [filename](file-link).")
    rule("""
      |file-link ALWAYS starts with scheme fleet-file:// and ALWAYS contains "hostId" and "root" url params.
      |Unix:[filename](fleet-file:///absolute/path/to/file?hostId=hostId&root=/)
      |Windows:[filename](fleet-file:///absolute/path/to/file?hostId=hostId&root=C:)
      |For windows NEVER include disk letter in path.""".trimMargin()
    )
    rule("EVERY TIME you want to mention a file, you MUST use a markdown link.")
    rule("Markdown file links MUST NEVER be formatted in any other way.")
  }


/**
 * The commit section is produced only when at least one RepositoryEntity exists; otherwise an
 * empty string goes into the system prompt.
 */
private fun commitFormatRules() =
  if (RepositoryEntity.all().firstOrNull() == null) ""
  else promptContextScopedBuild ("Commits format") {
    rule("All commit mentions mentions from Assistant should be provided as markdown code with language 'commit'.")
    rule("Each line should contain ONLY FULL HASH of one commit, no other information.")
    rule("When you DO NOT have FULL hash, discover full hash by git.")
    rule("When several commits are mentioned try to group them into a single code block.")
    rule("Commit subject, author, date will be extracted and shown based on hash, so don't cite them without a necessity.")

    // Shows the model the expected commit block: a code block tagged commit with one hash per
    // line.
    formatting("commit", """
      |[commit a hash]
      |[commit a hash]
    """.trimMargin())
  }

private fun scriptsInstruction(): String {
  // A fixed instruction returned the same on every call, with no dependence on settings.
  return "## If you generate a terminal command you MUST ALWAYS provide snippet with a file type extension like sh/bat/cmd."
}
