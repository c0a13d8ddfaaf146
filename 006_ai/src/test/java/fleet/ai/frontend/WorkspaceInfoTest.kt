/*
 * Turns on workspace info collection, then checks the collected WorkspaceInfoEntity, the
 * workspace_info chat command's output and two context types of the get-context tool. The README
 * lines give the name, the languages and the build tools, and git's single commit gives the
 * recently changed files. The setting stays on only inside try, and finally turns it off again
 * even when a check fails.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import fleet.ai.frontend.AiTestHost.command
import fleet.ai.frontend.AiTestHost.git
import fleet.ai.frontend.AiTestHost.tools
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.api.internal.ChatMessageEntity
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.api.workspace.WorkspaceInfoEntity
import fleet.ai.frontend.settings.AiFeature
import fleet.common.settings.Settings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkspaceInfoTest {
  @Test
  fun `the workspace info is collected from the README and git, shown by the workspace_info command and given as context`() {
    AiTestHost.licensed()
    // The model stand-in answers with the request it gets, so the README's lines are the answers.
    val dir = AiTestHost.workspace("README.md" to "name=Greeter\nlanguages=Kotlin|Java\nbuildTools=gradle\n", "build.gradle.kts" to "plugins { kotlin(\"jvm\") }\n")
    // Identity is set in the repository's config so the commit below works without a global git
    // identity.
    git(dir, "init", "-q"); git(dir, "config", "user.name", "T"); git(dir, "config", "user.email", "t@t")
    // Only build.gradle.kts is committed, so it alone is expected as a recently changed file.
    git(dir, "add", "build.gradle.kts"); git(dir, "commit", "-q", "-m", "build")
    Settings.set(AiFeature.Project.infoCollection.settingsKey, true)
    try {
      val tab = AiTestHost.openChat() // a change of the database, after which the workers see the setting
      // The name and the changed files may be filled at different times, so the wait is for an
      // entity that has both.
      val entity = await(30_000) { WorkspaceInfoEntity.all().firstOrNull { it.info.name.isNotEmpty() && !it.recentlyChangedFiles.isNullOrEmpty() } }
      assertEquals("Greeter", entity.info.name)
      // "Kotlin|Java" from the README is expected split on "|" into a set.
      assertEquals(setOf("Kotlin", "Java"), entity.info.languages)
      assertEquals(setOf("build.gradle.kts"), entity.recentlyChangedFiles)
      // The command's output is read back from the chat's messages; the name is expected as a
      // second-level heading.
      tab.command(AiChatCommand.WorkspaceInfoCmd)
      val shown = tab.chat.messages().map { (it as ChatMessageEntity).visibleContent() }.joinToString()
      assertTrue("## Greeter" in shown && "gradle" in shown, shown)

      val call = tab.tools()
      fun context(type: String) = call("get-context", """{"motivation":"m","type":"$type"}""")
      // The build tools come out as a Markdown section with one bullet per tool.
      assertTrue("# Build tools\n- gradle" in context("WorkspaceStructure"), context("WorkspaceStructure"))
      assertTrue("build.gradle.kts" in context("UserLastChangedFiles"), context("UserLastChangedFiles"))
    } finally {
      Settings.set(AiFeature.Project.infoCollection.settingsKey, false)
    }
  }
}
