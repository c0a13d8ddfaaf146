package fleet.ai.frontend

import fleet.ai.frontend.actions.aiChatCommandAction
import fleet.ai.frontend.actions.generateCodeAction
import fleet.ai.frontend.actions.generateDocumentationAction
import fleet.ai.frontend.api.internal.aiChatEntrypoint
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntityEntityTypeProvider
import fleet.ai.frontend.api.workspace.collectWorkspaceInfo
import fleet.ai.frontend.auth.enterprise.registerTbaAuthProvider
import fleet.ai.frontend.editor.PromptInterlineEntity
import fleet.ai.frontend.editor.ReviewGeneratedFragmentInterlineEntity
import fleet.ai.frontend.editor.applySnippetToFileAction
import fleet.ai.frontend.editor.promptInterlineRenderer
import fleet.ai.frontend.editor.reviewInterlineRenderer
import fleet.ai.frontend.functions.openFileBySearchQueryAction
import fleet.ai.frontend.functions.runByNameAction
import fleet.ai.frontend.settings.AiAuthSettings
import fleet.ai.frontend.settings.AiFeature
import fleet.ai.frontend.terminal.aiTerminal
import fleet.ai.frontend.terminal.runShellScriptInTerminalAction
import com.jetbrains.rhizomedb.impl.entityTypes
import fleet.common.settings.settingsKeys
import fleet.frontend.actions.actions
import fleet.frontend.editor.components.interlineRenderer
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker

/** The AI assistant: its chat, the chat's actions, editor and terminal AI, the enterprise token and the workspace info. */
class AiPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    entityTypes(WorkspaceInfoEntityEntityTypeProvider)
    aiChatEntrypoint(pluginScope)
    aiTerminal()
    registerTbaAuthProvider()
    actions(
      aiChatCommandAction(pluginScope), generateCodeAction(pluginScope), generateDocumentationAction(pluginScope),
      applySnippetToFileAction(pluginScope), openFileBySearchQueryAction(pluginScope), runByNameAction(pluginScope),
      runShellScriptInTerminalAction(),
    )
    worker(::collectWorkspaceInfo)
    interlineRenderer(PromptInterlineEntity, promptInterlineRenderer(pluginScope))
    interlineRenderer(ReviewGeneratedFragmentInterlineEntity, reviewInterlineRenderer(pluginScope))
    settingsKeys(
      *AiFeature.all().map { it.settingsKey }.toTypedArray(), AiFeature.Terminal.shellScriptRunner.settingsKey, AiFeature.Chat.qaSources,
      AiFeature.Project.infoCollectionDelaySec, AiFeature.Project.infoCollectionPeriodMinutes, AiFeature.Project.infoCollectionRecentCommitsCount, AiAuthSettings.enterprise,
    )
  }
}
