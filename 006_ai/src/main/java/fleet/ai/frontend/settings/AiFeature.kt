/*
 * Groups the AI frontend's feature toggles and setting keys into nested objects by area: chat,
 * editor, terminal, project and Air. Each toggle pairs a dotted id with a human-readable
 * description, and some also pass a trailing block that returns a fixed Boolean. Project
 * re-exposes three toggles owned by AiFeatureCommon next to its own workspace-info collection
 * settings, which are local-only SettingsKey values. all() gathers thirteen of the toggles into
 * one list, and each toggle's state is queried through isEnabled().
 */
package fleet.ai.frontend.settings

import fleet.ai.frontend.QAServiceSource
import fleet.common.ai.AiFeatureCommon
import fleet.common.ai.AiFeatureToggle
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

object AiFeature {
  internal object Chat {
    /**
     * Among the Chat toggles, terminal and tasks pass a block returning false, commands and
     * showFeedbackLink pass one returning true, and threads, applier and actionButtonsInChat pass
     * none.
     */
    internal val terminal = AiFeatureToggle("ai.chat.terminal.enabled", "Enables terminal commands execution by AI chat") { false }
    internal val threads = AiFeatureToggle("ai.chat.threads.enabled", "Enables threads in AI chat")
    internal val applier = AiFeatureToggle("ai.chat.applier.enabled", "Enables code snippet applier in AI chat")
    internal val commands =
      AiFeatureToggle("ai.chat.commands.enabled", "Enables slash commands '/' in AI chat") { true }
    internal val tasks = AiFeatureToggle("ai.chat.tasks.enabled", "Chat implementation through code engine tasks api") { false }
    internal val showFeedbackLink = AiFeatureToggle(featureId = "ai.chat.feedback.link",
                                                    name = "Shows feedback button in AI chat") {
      true
    }
    /**
     * Not a toggle but a local-only setting holding a QAServiceSource, starting at fleet_kotlin,
     * so it does not appear in all().
     */
    internal val qaSources = SettingsKey("ai.documentationSources", QAServiceSource.fleet_kotlin, QAServiceSource.serializer(), false,
                                         locations = enumSetOf(SettingsLocation.LOCAL))
    internal val actionButtonsInChat =
      AiFeatureToggle("ai.chat.actionButtons.enabled", "Allow fleet action buttons in AI chat")
  }

  internal object Editor {
    internal val fileNameSuggest = AiFeatureToggle("ai.file.name.suggest.enabled", "Suggest file name for scratches based on file content") {
      true
    }
  }

  internal object Terminal {
    internal val disableAiHint = AiFeatureToggle("terminal.hideAIHint", "Disables AI hint in terminal") { false }
    internal val shellScriptRunner = AiFeatureToggle("ai.shell.script.runner.enabled", "Enables AI shell script runner") { false }
  }

  internal object Project {
    /**
     * These three are the same objects as AiFeatureCommon.Project's, so both paths read and list
     * one shared toggle.
     */
    internal val template = AiFeatureCommon.Project.template
    internal val dockerSuggest = AiFeatureCommon.Project.dockerSuggest
    internal val mockData = AiFeatureCommon.Project.mockData
    internal val infoCollection = AiFeatureToggle("ai.workspace.info.collection.enabled",
                                                  "Enables background collection of workspace information by LLM.\nCollected information: name, description, architecture, toolchains, coding languages, last changed files by user.")
    /**
     * Start delay in seconds, as its key says, defaulting to 0; like the two keys below it is
     * stored only in the LOCAL location.
     */
    internal val infoCollectionDelaySec = SettingsKey("ai.workspace.info.collection.start.delay.sec", 0, Int.serializer(), false,
                                                      locations = enumSetOf(SettingsLocation.LOCAL))
    internal val infoCollectionPeriodMinutes = SettingsKey("ai.workspace.info.collection.period.minutes", 1440, Int.serializer(), false,
                                                           locations = enumSetOf(SettingsLocation.LOCAL)) // 1440=24h
    /**
     * Defaults to 10, an Int count of the recent commits named by the key.
     */
    internal val infoCollectionRecentCommitsCount = SettingsKey("ai.workspace.info.collection.commits.count", 10, Int.serializer(), false,
                                                                locations = enumSetOf(SettingsLocation.LOCAL))

    /**
     * Staging agent endpoint and token, kept as local-only String keys.
     */
    internal object Debug {
      val agentUrl = SettingsKey<String>("ai.project.agent.staging.url", "https://agent.staging.example/", String.serializer(), false,
                                         locations = enumSetOf(SettingsLocation.LOCAL))
      val agentToken = SettingsKey<String>("ai.project.agent.staging.token", "", String.serializer(), false,
                                           locations = enumSetOf(SettingsLocation.LOCAL))
    }
  }

  internal object Air {
    internal val enabled = AiFeatureToggle("air.ai.enabled", "Air is enabled")
  }

  /**
   * Builds a new list of 13 toggles on each call; Terminal.shellScriptRunner and Air.enabled are
   * not in it.
   */
  fun all(): List<AiFeatureToggle> {
    return listOf(
      Chat.terminal,
      Chat.tasks,
      Chat.applier,
      Chat.threads,
      Chat.commands,
      Chat.actionButtonsInChat,
      Chat.showFeedbackLink,
      Editor.fileNameSuggest,
      Project.infoCollection,
      Project.template,
      Project.dockerSuggest,
      Project.mockData,
      Terminal.disableAiHint
    )
  }
}
