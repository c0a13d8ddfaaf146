package fleet.ai.frontend

import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.frontend.AiTestHost.command
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.collectChatFunctions
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.settings.AiFeature
import fleet.common.settings.Settings
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkspaceInfoTest {
  @Test
  fun `the workspace info is collected from the README and git, shown by the workspace_info command and given as context`() {
    AiTestHost.licensed()
    // The model stand-in answers with the request it gets, so the README's lines are the answers.
    val dir = AiTestHost.workspace("README.md" to "name=Greeter\nlanguages=Kotlin|Java\nbuildTools=gradle\n", "build.gradle.kts" to "plugins { kotlin(\"jvm\") }\n")
    fun git(vararg args: String) = ProcessBuilder(listOf("git", "-C", "$dir") + args).start().waitFor()
    git("init", "-q"); git("config", "user.name", "T"); git("config", "user.email", "t@t")
    git("add", "build.gradle.kts"); git("commit", "-q", "-m", "build")
    Settings.set(AiFeature.Project.infoCollection.settingsKey, true)
    try {
      val tab = AiTestHost.openChat() // a change of the database, after which the workers see the setting
      val entity = runBlocking {
        withTimeout(30_000) { while (WorkspaceInfoEntity.all().none { it.info.name.isNotEmpty() && !it.recentlyChangedFiles.isNullOrEmpty() }) delay(100) }
        WorkspaceInfoEntity.all().first { it.info.name.isNotEmpty() }
      }
      assertEquals("Greeter", entity.info.name)
      assertEquals(setOf("Kotlin", "Java"), entity.info.languages)
      assertEquals(setOf("build.gradle.kts"), entity.recentlyChangedFiles)
      tab.command(AiChatCommand.WorkspaceInfoCmd)
      val shown = tab.chat.messages().map { (it as ChatMessageEntity).visibleContent() }.joinToString()
      assertTrue("## Greeter" in shown && "gradle" in shown, shown)

      val getContext = collectChatFunctions(AiTestHost.pluginScope, tab, null).single { it.name == "get-context" }
      fun context(type: String) = runBlocking {
        (getContext.eval(Json.parseToJsonElement("""{"motivation":"m","type":"$type"}""").jsonObject).getOrThrow() as TasksChatFunctionResponseMessage).content
      }
      assertTrue("# Build tools\n- gradle" in context("WorkspaceStructure"), context("WorkspaceStructure"))
      assertTrue("build.gradle.kts" in context("UserLastChangedFiles"), context("UserLastChangedFiles"))
    } finally {
      Settings.set(AiFeature.Project.infoCollection.settingsKey, false)
    }
  }
}
