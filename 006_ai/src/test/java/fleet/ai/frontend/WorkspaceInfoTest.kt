package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.command
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.settings.AiFeature
import fleet.common.settings.Settings
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkspaceInfoTest {
  @Test
  fun `the workspace info is collected from the README and shown by the workspace_info command`() {
    AiTestHost.licensed()
    // The model stand-in answers with the request it gets, so the README's lines are the answers.
    Settings.set(AiFeature.Project.infoCollection.settingsKey, true)
    try {
      AiTestHost.workspace("README.md" to "name=Greeter\nlanguages=Kotlin|Java\nbuildTools=gradle\n", "build.gradle.kts" to "plugins { kotlin(\"jvm\") }\n")
      val info = runBlocking {
        withTimeout(30_000) { while (WorkspaceInfoEntity.all().none { it.info.name.isNotEmpty() }) delay(100) }
        WorkspaceInfoEntity.all().first { it.info.name.isNotEmpty() }.info
      }
      assertEquals("Greeter", info.name)
      assertEquals(setOf("Kotlin", "Java"), info.languages)
      val tab = AiTestHost.openChat()
      tab.command(AiChatCommand.WorkspaceInfoCmd)
      val shown = tab.chat.messages().map { (it as ChatMessageEntity).visibleContent() }.joinToString()
      assertTrue("## Greeter" in shown && "gradle" in shown, shown)
    } finally {
      Settings.set(AiFeature.Project.infoCollection.settingsKey, false)
    }
  }
}
